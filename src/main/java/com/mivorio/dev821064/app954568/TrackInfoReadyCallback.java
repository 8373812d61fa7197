/*
 * Fills the activity's track-info fields from the track's title and description and, when
 * trackInfo is given, from its artist, album and year, then swaps dialog 3 for dialog 2. A null
 * trackInfo leaves those three fields blank, and shoutcast is always blank.
 */
package com.mivorio.dev821064.app954568;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio515974 mActivity;
	final AudioItem mTrack;
	
	TrackInfoReadyCallback(Audio515974 activity, AudioItem track) {
		mActivity = activity;
		mTrack = track;
	}
	
	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) {
		mActivity.removeDialog(3);
		mActivity.clearTrackInfo();
		mActivity.trackInfoTitle = mTrack.title;
		if (trackInfo != null) {
			mActivity.trackInfoArtist = trackInfo.artist;
			mActivity.trackInfoAlbum = trackInfo.album;
			mActivity.trackInfoYear = trackInfo.year;
		} else {
			mActivity.trackInfoArtist = ""; //$NON-NLS-1$
			mActivity.trackInfoAlbum = ""; //$NON-NLS-1$
			mActivity.trackInfoYear = ""; //$NON-NLS-1$
		}
		mActivity.trackInfoShoutcast = ""; //$NON-NLS-1$
		mActivity.trackInfoDescription = mTrack.description;
		mActivity.updateTrackInfoViews();
		mActivity.showingTrackInfo = true;
		// Unlike EmptyTrackInfoRunnable, this calls refreshTrackInfo after the fields are set and
		// the views are updated.
		mActivity.refreshTrackInfo();
		mActivity.showDialog(2);
	}
}
