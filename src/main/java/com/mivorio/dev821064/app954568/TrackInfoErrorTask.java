/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio516060 activity;
	TrackInfoErrorTask(final Audio516060 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
	    activity.removeDialog(3);
	    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
