/*
 * Receives the TrackInfoTask result for one AudioItem and fills the track-info fields on
 * Audio515967. It takes the title and description from the item and artist, album and year from
 * the result, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev821064.app954568;

final class TrackInfoLoadedListener implements TrackInfoTask.Listener {

	final Audio515967 outer;
	final AudioItem item;

	TrackInfoLoadedListener(Audio515967 outer,AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
    public void onTrackInfoReady(TrackInfo2 info) {
		outer.removeDialog(3);
        Audio515967.resetTrackInfoState(outer);

        // Show the info
        outer.trackInfoTitle = item.title;
        // A null info, as passed by onTrackInfoFailed, blanks artist, album and year, and the
        // item's title and description are still shown.
        if(info != null) {
        	outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio515967.showTrackInfoFields(outer);
        // Show the info view
        outer.showingTrackInfo = true;
        Audio515967.refreshTrackInfoViews(outer);
		outer.showDialog(2);
    }

    // A failed read shows the item's own data.
    @Override
    public void onTrackInfoFailed() {
        onTrackInfoReady(null);
    }
}
