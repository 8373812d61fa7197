package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio516482 owner;

    TrackInfoErrorRunnable(Audio516482 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast reports that track info could not be fetched.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
