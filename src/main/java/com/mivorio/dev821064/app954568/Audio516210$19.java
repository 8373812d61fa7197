/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio516210$19 implements Runnable {
	final Audio516210 activity;
	
	Audio516210$19(Audio516210 paramAudio516210) {
		this.activity = paramAudio516210;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
