package com.mivorio.dev821064.app954568;

/**
 * Used when no looked-up info is available: only the item's own title and description are shown,
 * and the other fields are blank.
 */
final class TrackInfoFallbackRunnable implements Runnable {

	final Audio515967 outer;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio515967 outer,AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
    public void run() {
    	outer.removeDialog(3);
        Audio515967.resetTrackInfoState(outer);
        Audio515967.refreshTrackInfoViews(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio515967.showTrackInfoFields(outer);
        outer.showingTrackInfo = true;
		outer.showDialog(2);
    }
}
