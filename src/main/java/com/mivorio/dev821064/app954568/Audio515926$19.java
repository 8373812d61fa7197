/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio515926$19 implements Runnable {
	final Audio515926 audio;

	Audio515926$19(final Audio515926 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
