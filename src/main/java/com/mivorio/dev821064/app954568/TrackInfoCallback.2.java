package com.mivorio.dev821064.app954568;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio516483 audio;
	private final AudioItem item;

	TrackInfoCallback(Audio516483 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.addToHistory();
		audio.infoTitle = item.title;
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.updateShortInfoAndTitle();
		audio.showingTrackInfo = true;
		audio.updateHistoryControls();
		audio.showDialog(2);
	}
}
