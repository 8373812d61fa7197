package com.mivorio.dev821064.app954568;

final class Audio516480$17 implements TrackInfoTask.Listener {
	final Audio516480 outer;
	final AudioItem item;

	Audio516480$17(Audio516480 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo2 trackInfo) {
		outer.removeDialog(3);
		Audio516480.resetTrackInfoState(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// With no track info, artist, album and year are blanked so values from an earlier track
		// are not shown. Title and description always come from the item.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// The fields are set before the views are updated, so the views show the new values.
		// Dialog 3 is removed first and dialog 2 is shown last.
		Audio516480.updateTrackInfoViews(this.outer);
		this.outer.showingTrackInfo = true;
		Audio516480.refreshPlaybackViews(this.outer);
		this.outer.showDialog(2);
	}

	// A failed read shows the item's own data.
	@Override
	public final void onTrackInfoFailed() {
		onTrackInfoReady(null);
	}
}
