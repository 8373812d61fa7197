/*
 * Handles a finished track info lookup for one item: removes dialog 3, fills the outer track info
 * fields from the result, then refreshes the list and shows dialog 2.
 */
package com.mivorio.dev821064.app954568;

final class Audio515803$17 implements TrackInfoCallback {
final Audio515803 outer;
final AudioItem item;
Audio515803$17(Audio515803 audio, AudioItem item) {
	this.outer = audio;
	this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo result) {
	outer.removeDialog(3);
	outer.resetBlinkState();
	outer.trackInfoTitle = this.item.title;
	// A null result leaves artist, album and year as empty strings, while title and description
	// still come from the item.
	if (result != null) {
		outer.trackInfoArtist = result.artist;
		outer.trackInfoAlbum = result.album;
		outer.trackInfoYear = result.year;
	} else {
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
	}

	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = this.item.description;
	outer.refreshList();
	outer.showingTrackInfo = true;
	outer.startRefreshAnimation();
	outer.showDialog(2);
}
}
