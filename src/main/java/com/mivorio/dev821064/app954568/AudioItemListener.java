package com.mivorio.dev821064.app954568;

import android.content.DialogInterface;

/**
 * Routes a TrackInfoLookup result for one item back to Audio516483.
 */
final class AudioItemListener implements TrackInfoLookup.DialogListener {
	final Audio516483 audio;
	final AudioItem item;
	
	AudioItemListener(Audio516483 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onItemResult(TrackInfo2 trackInfo) {
		audio.processTrackInfo(item, trackInfo);
	}

	@Override
	public final void onDialogResult(String resultCode, int which) {
		// Only positive or neutral buttons record the code; any other button leaves dialogResult
		// as it was.
		if (which == DialogInterface.BUTTON_POSITIVE 
				|| which == DialogInterface.BUTTON_NEUTRAL)
			audio.dialogResult = resultCode;
	}
}
