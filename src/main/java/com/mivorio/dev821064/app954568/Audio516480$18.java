package com.mivorio.dev821064.app954568;

final class Audio516480$18 implements Runnable {
	final Audio516480 outer;
	final AudioItem item;

	Audio516480$18(Audio516480 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio516480.resetTrackInfoState(this.outer);
		// Playback views are refreshed here before the fields are filled and before
		// showingTrackInfo is set. Artist, album and year are always blank here.
		Audio516480.refreshPlaybackViews(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio516480.updateTrackInfoViews(this.outer);
		this.outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
