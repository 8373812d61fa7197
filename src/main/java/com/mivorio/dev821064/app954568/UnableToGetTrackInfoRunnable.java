/*
 * Removes dialog 3 on the outer activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

	final Audio515967 outer;

	UnableToGetTrackInfoRunnable(Audio515967 outer) {
		this.outer = outer;
	}

	@Override
    public void run() {
    	outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
