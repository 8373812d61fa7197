/*
 * Shows dialog 2 with only the stored item's title and description. It first removes dialog 3,
 * stops blinking and refreshes the list, then blanks artist, album, year and Shoutcast and runs
 * prepareTrackInfo on those values.
 */
package com.mivorio.dev821064.app954568;

final class Audio515926$18 implements Runnable {
	final Audio515926 audio;
	final AudioItem audioItem;

	Audio515926$18(final Audio515926 audio, final AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.stopBlinking();
		this.audio.refreshList();
		this.audio.trackInfoTitle = this.audioItem.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.audioItem.description;
		this.audio.prepareTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
