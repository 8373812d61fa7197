/*
 * Failure path: closes dialog 3 on the owner and shows a long toast with the
 * unable_to_get_track_info string, using the owner as the toast's context.
 */
package com.mivorio.dev821064.app954568;

import android.widget.Toast;

/**
 * Remove metadata dialog on error.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio515971 owner;

    TrackInfoErrorRunnable(Audio515971 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
