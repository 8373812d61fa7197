/*
 * Closes dialog 3, fills the owner's track-info fields from only the item's title and description,
 * blanking artist, album, year and shoutcast, then opens dialog 2 with trackInfoShowing set to
 * true.
 */
package com.mivorio.dev821064.app954568;

final class TrackInfoFallbackTask implements Runnable {
    final Audio516211 owner;
    final AudioItem item;

    TrackInfoFallbackTask(Audio516211 owner, AudioItem item) {
	this.owner = owner;
	this.item = item;
    }

    @Override
    public final void run() {
	owner.removeDialog(3);
	Audio516211.access$5300(owner);
	Audio516211.access$5500(owner);
	owner.trackInfoTitle = item.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	Audio516211.access$5100(owner);
	owner.trackInfoShowing = true;
	owner.showDialog(2);
    }
}
