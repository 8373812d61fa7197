/*
 * Removes dialog 3 and shows the unable_to_get_track_info toast. Unlike the other callbacks, it
 * sets no track-info fields and opens no dialog.
 */
package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio515968$19 implements Runnable {

    final Audio515968 activity;

    Audio515968$19(Audio515968 audio515968) {
        this.activity = audio515968;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
