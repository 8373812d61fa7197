/*
 * Shows dialog 2 for an item without lookup data: removes dialog 3, keeps the item's title and
 * description, and blanks artist, album, year and shoutcast fields before refreshing the list.
 */
package com.mivorio.dev821064.app954568;

final class Audio515803$18 implements Runnable {
final Audio515803 outer;
final AudioItem item;
Audio515803$18(Audio515803 audio, AudioItem item) {
	this.outer = audio;
	this.item = item;
}

@Override
public final void run() {
	outer.removeDialog(3);
	outer.resetBlinkState();
	outer.startRefreshAnimation();
	outer.trackInfoTitle = this.item.title;
	outer.trackInfoArtist = "";
	outer.trackInfoAlbum = "";
	outer.trackInfoYear = "";
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = this.item.description;
	outer.refreshList();
	outer.showingTrackInfo = true;
	outer.showDialog(2);
}
}
