/*
 * Runs when track metadata arrives. It closes dialog 3 and drops the loader, fills the activity's
 * track-info fields from the item and the metadata (empty strings when the metadata is null), then
 * prepares and shows dialog 2.
 */
package com.mivorio.dev821064.app954568;

final class MetadataLoadedHandler implements TrackInfoCallback {
	final Audio516060 activity;
	final AudioItem item;
	MetadataLoadedHandler(final Audio516060 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onMetadata(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.removeTrackInfoLoaderIfExists();
		activity.trackInfoTitle = item.title;
		if (trackInfo!=null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.createTrackInfoDialogIfNeeded();
		activity.showingTrackInfo = true;
		// Fields are set before initTrackInfoDialog here, whereas ShowTrackDialogTask initialises
		// the dialog first.
		activity.initTrackInfoDialog();
		activity.showDialog(2);
	}
}
