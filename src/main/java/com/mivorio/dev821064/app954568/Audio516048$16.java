/*
 * Listener tied to one audio item and its Audio516048 owner: a track-info result goes with that
 * item to processTrackInfo, while an error only records its HTML.
 */
package com.mivorio.dev821064.app954568;

final class Audio516048$16 implements com.mivorio.dev821064.app954568.TrackInfoFetcher.DialogListener {
	final Audio516048 this$0;
	final com.mivorio.dev821064.app954568.AudioItem val$audioItem;

	Audio516048$16(final Audio516048 this$0, final com.mivorio.dev821064.app954568.AudioItem val$audioItem) {
		this.this$0 = this$0;
		this.val$audioItem = val$audioItem;
	}

	@Override
	public final void onTrackInfo(final com.mivorio.dev821064.app954568.TrackInfo2 trackInfo) {
		this$0.processTrackInfo(val$audioItem, trackInfo);
	}

	@Override
	public final void onError(final String htmlText, final int errorType) {
		// Other error types leave lastBadHtml as it was, keeping the text from the last matching
		// error.
		if (errorType == -3 || errorType == -1) {
			this$0.lastBadHtml = htmlText;
		}
	}
}
