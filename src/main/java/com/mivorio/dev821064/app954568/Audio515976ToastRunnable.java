/*
 * Runs when track info cannot be fetched: it removes dialog 3 and shows a long toast (duration 1
 * is Toast.LENGTH_LONG) with the failure message.
 */
package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio515976ToastRunnable implements Runnable {
    final Audio515976 activity;

    Audio515976ToastRunnable(final Audio515976 audio515976) {
        this.activity = audio515976;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
