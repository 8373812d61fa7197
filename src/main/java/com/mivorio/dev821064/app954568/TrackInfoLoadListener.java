/*
 * Passes fetched metadata, together with its track, to the activity's showTrackInfo. On a fetch
 * error it keeps the bad text in lastBadHtml only for error codes -3 and -1, and ignores the rest.
 */
package com.mivorio.dev821064.app954568;

final class TrackInfoLoadListener implements 
		MetadataFetchTask.DialogListener {
	final Audio515974 mActivity;
	final AudioItem mTrack;
	
	TrackInfoLoadListener(Audio515974 activity, AudioItem track) {
		mActivity = activity;
		mTrack = track;
	}
	@Override
	public final void onMetadataFetched(TrackMetadata metadata) {
		mActivity.showTrackInfo(mTrack, metadata);
	}
	@Override
	public final void onFetchError(String bad, int error) {
		if ((error == -3) ||
				(error == -1)) {
			mActivity.lastBadHtml = bad;
		}
	}
}
