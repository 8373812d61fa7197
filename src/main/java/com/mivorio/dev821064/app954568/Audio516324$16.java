package com.mivorio.dev821064.app954568;

/**
 * Passes fetched track info to the outer screen, paired with the item this listener was created
 * for.
 */
final class Audio516324$16 implements MetadataFetchTask.DialogListener {

	Audio516324$16(Audio516324 this$0, AudioItem audioItem) {
		this.outer = this$0;
		this.audioItem =  audioItem;
	}
	
	final Audio516324 outer;
	final AudioItem audioItem;

	@Override
	public void onError(String badHTML, int responseCode) {
		// Only response codes -3 and -1 keep the response text.
		if (responseCode != -3 && responseCode != -1) {
			return;
		}

		// Overwrites any earlier value with the text as given.
		outer.lastBadHtml = badHTML;
	}

	@Override
	public void onTrackInfoFetched(TrackInfo2 track) {
		outer.showTrackInfo(audioItem, track);
	}

}
