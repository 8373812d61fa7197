package com.mivorio.dev821064.app954568;

import android.content.DialogInterface;

/**
 * Routes a track-info lookup result for one item back to Audio516483.
 */
final class AudioItemListener implements TrackInfoTask.Listener {
	final Audio516483 audio;
	final AudioItem item;
	
	AudioItemListener(Audio516483 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReady(TrackInfo2 trackInfo) {
		audio.processTrackInfo(item, trackInfo);
	}

	@Override
	public final void onTrackInfoFailed() {
		// A failure records the item's url in dialogResult, so it is not asked again, and ends in
		// the error toast.
		audio.dialogResult = item.url;
		audio.processTrackInfo(item, null);
	}
}
