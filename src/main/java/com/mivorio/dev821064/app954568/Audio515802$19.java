/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio515802$19 implements Runnable {
    final Audio515802 activity;

    Audio515802$19(Audio515802 paramAudio515802) {
        activity = paramAudio515802;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
