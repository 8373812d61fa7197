/*
 * Handles a fetched track-info result: closes dialog 3, takes artist, album and year from the
 * result and title and description from the item, then opens dialog 2 with trackInfoShowing set.
 */
package com.mivorio.dev821064.app954568;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio516211 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio516211 owner, AudioItem item) {
	this.owner = owner;
	this.item = item;
    }

    @Override
    public final void a(TrackInfo info) {
	owner.removeDialog(3);
	Audio516211.access$5300(owner);
	owner.trackInfoTitle = item.title;

	// A null result leaves artist, album and year as empty strings, never null, the same values
	// the fallback task writes.
	if (info != null) {
	    owner.trackInfoArtist = info.artist;
	    owner.trackInfoAlbum = info.album;
	    owner.trackInfoYear = info.year;
	} else {
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	}

	owner.trackInfoShoutcast = "";

	owner.trackInfoDescription = item.description;
	Audio516211.access$5100(owner);
	owner.trackInfoShowing = true;
	Audio516211.access$5500(owner);
	owner.showDialog(2);
    }
}
