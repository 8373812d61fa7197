/*
 * Listener for a track info request on an Audio516210 activity and the AudioItem it concerns: a
 * result is passed to access$3300 with both, and the HTML from error codes -1 or -3 is kept on the
 * activity as lastBadHtml.
 */
package com.mivorio.dev821064.app954568;

final class Audio516210$16 implements TrackInfoLoader.DialogListener {
	final Audio516210 activity;
	final AudioItem item;
	
	Audio516210$16(Audio516210 paramAudio516210, AudioItem item) {
		this.activity = paramAudio516210;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 data) {
		Audio516210.access$3300(activity, item, data);
	}
	
	@Override
	public final void onError(String html, int error) {
		// Only codes -1 and -3 reach the assignment; any other code returns without storing the
		// HTML.
		if (error != -3) {
			if (error != -1) {
				return;
			}
		}
		activity.lastBadHtml = html;
	}
}
