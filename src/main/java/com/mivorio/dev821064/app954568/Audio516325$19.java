/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio516325$19 implements Runnable {
    final Audio516325 outer;

    Audio516325$19(Audio516325 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
