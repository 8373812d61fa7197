/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; duration 1 equals
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio516479$19 implements Runnable
{
    final Audio516479 audio;

    Audio516479$19(Audio516479 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
