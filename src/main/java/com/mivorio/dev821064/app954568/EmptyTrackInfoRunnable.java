/*
 * Fills the activity's track-info fields from the track alone, leaving artist, album, year and
 * shoutcast blank, then swaps dialog 3 for dialog 2 and marks track info as showing.
 */
package com.mivorio.dev821064.app954568;

final class EmptyTrackInfoRunnable implements Runnable {
	final Audio515974 mActivity;
	final AudioItem mTrack;
	
	EmptyTrackInfoRunnable(Audio515974 activity, AudioItem track) {
		mActivity = activity;
		mTrack = track;
	}
	@Override
	public final void run() {
		mActivity.removeDialog(3);
		mActivity.clearTrackInfo();
		mActivity.refreshTrackInfo();
		mActivity.trackInfoTitle = mTrack.title;
		mActivity.trackInfoArtist = ""; //$NON-NLS-1$
		mActivity.trackInfoAlbum = ""; //$NON-NLS-1$
		mActivity.trackInfoYear = ""; //$NON-NLS-1$
		mActivity.trackInfoShoutcast = ""; //$NON-NLS-1$
		mActivity.trackInfoDescription = mTrack.description;
		// The views are updated only after every field is assigned, and before dialog 2 is shown.
		mActivity.updateTrackInfoViews();
		mActivity.showingTrackInfo = true;
		mActivity.showDialog(2);
	}
}
