/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio515850$19 implements Runnable {
	final Audio515850 audio;

	Audio515850$19(final Audio515850 context) {
		audio = context;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
