package com.mivorio.dev821064.app954568;

/**
 * Fills the track info of the activity from the received track info and shows
 * the info dialog.
 */
final class Audio516486$17 implements TrackInfoTask.Listener {
	final Audio516486 owner;
	final AudioItem item;

	Audio516486$17(final Audio516486 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(final TrackInfo2 trackInfo) {
		owner.removeDialog(3);
		Audio516486.access$5300(owner);
		owner.infoTitle = item.title;
		// A null track info still shows the dialog. Artist, album and year are blanked rather than
		// kept from an earlier track.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		// Always cleared on this path.
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		Audio516486.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio516486.access$5500(owner);
		owner.showDialog(2);
	}

	// A failed read shows the item's own data.
	@Override
	public final void onTrackInfoFailed() {
		onTrackInfoReady(null);
	}
}
