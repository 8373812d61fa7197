/*
 * Runnable that dismisses the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable {
    final Audio515800 owner;

    TrackErrorRunnable(Audio515800 a) {
        owner = a;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
