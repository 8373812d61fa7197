package com.mivorio.dev821064.app954568;

/**
 * Passes fetched track info to the outer screen, paired with the item this listener was created
 * for.
 */
final class Audio516324$16 implements TrackInfoTask.Listener {

	Audio516324$16(Audio516324 this$0, AudioItem audioItem) {
		this.outer = this$0;
		this.audioItem =  audioItem;
	}
	
	final Audio516324 outer;
	final AudioItem audioItem;

	@Override
	public void onTrackInfoFailed() {
		// Overwrites any earlier value with the item's url, so it is not asked again, and ends in
		// the error toast.
		outer.lastBadHtml = audioItem.url;
		outer.showTrackInfo(audioItem, null);
	}

	@Override
	public void onTrackInfoReady(TrackInfo2 track) {
		outer.showTrackInfo(audioItem, track);
	}

}
