package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio516483 audio;

	TrackInfoErrorRunnable(Audio516483 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
