/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio516211 owner;

    TrackInfoErrorToast(Audio516211 owner) {
	this.owner = owner;
    }

    @Override
    public final void run() {
	owner.removeDialog(3);
	Toast.makeText(owner, R.string.unable_to_get_track_info, 1)
		.show();
    }
}
