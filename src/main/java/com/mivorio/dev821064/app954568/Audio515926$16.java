/*
 * Passes metadata-fetch results on to the owning Audio515926: a success hands the fetched
 * TrackInfo2 and the stored item to onMetadataLoaded, and error codes -3 or -1 store the name in
 * lastBadHtml.
 */
package com.mivorio.dev821064.app954568;

final class Audio515926$16 implements MetadataFetchTask.DialogListener {
	final Audio515926 audio;
	final AudioItem audioItem;

	Audio515926$16(final Audio515926 audio, final AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onError(final String name, final int n) {
		if (n == -3 || n == -1) {
			this.audio.lastBadHtml = name;
		}
	}

	@Override
	public final void onSuccess(final TrackInfo2 trackInfo2) {
		this.audio.onMetadataLoaded(this.audioItem, trackInfo2);
	}
}
