/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio515974 mActivity;
	
	TrackInfoFailedRunnable(Audio515974 activity) {
		mActivity = activity;
	}
	@Override
	public final void run() {
		mActivity.removeDialog(3);
		Toast.makeText(mActivity, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
