/*
 * Runnable that replaces dialog 3 with dialog 2, showing only the item's title and description.
 * Artist, album, year and the shoutcast field are blank. Here access$5500 runs before the fields
 * are filled.
 */
package com.mivorio.dev821064.app954568;

final class Audio516210$18 implements Runnable {
	final Audio516210 activity;
	final AudioItem item;
	
	Audio516210$18(Audio516210 paramAudio516210, AudioItem item) {
		this.activity = paramAudio516210;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio516210.access$5300(activity);
		Audio516210.access$5500(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio516210.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
