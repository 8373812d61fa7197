/*
 * Closes dialog 3 on the activity and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio516207 activity;

    TrackInfoErrorRunnable(final Audio516207 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
