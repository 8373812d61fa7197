package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio516061 activity;

    TrackInfoErrorRunnable(Audio516061 activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.removeDialog(3);
        // Removes dialog 3 first; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
