/*
 * Fills the owner's track-info fields from the item's title and description, plus the artist,
 * album and year from the TrackInfo, and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev821064.app954568;

final class TrackInfoReadyCallback implements
		TrackInfoCallback {
	TrackInfoReadyCallback(final Audio516045 owner,
			final AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio516045.clearTrackInfoState(owner);
		owner.trackInfoTitle = item.title;
		// A null TrackInfo gives empty strings, so the text built afterwards never gets null for
		// these fields.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio516045.fillTrackInfoText(owner);
		owner.showingTrackInfo = true;
		// Refreshes after the fields are filled and showingTrackInfo is set, so the dialog shows
		// the new values.
		Audio516045.refreshTrackInfoDialog(owner);
		owner.showDialog(2);
	}

	final Audio516045 owner;
	final AudioItem item;
}
