/*
 * Fills the track-info fields of Audio515926 once track info has loaded, then shows dialog 2 after
 * removing dialog 3 and stopping blinking. The title and description come from the stored item;
 * artist, album and year come from trackInfo, or are empty when it is null. The Shoutcast field is
 * always cleared, and prepareTrackInfo runs only after every field is set.
 */
package com.mivorio.dev821064.app954568;

final class Audio515926$17 implements TrackInfoCallback {
	final Audio515926 audio;
	final AudioItem audioItem;

	Audio515926$17(final Audio515926 audio, final AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.stopBlinking();
		this.audio.trackInfoTitle = this.audioItem.title;
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.audioItem.description;
		this.audio.prepareTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.refreshList();
		this.audio.showDialog(2);
	}
}
