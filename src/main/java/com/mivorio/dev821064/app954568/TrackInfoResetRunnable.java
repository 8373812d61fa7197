/*
 * Removes dialog 3, records history, resets the track info fields to the item's title and
 * description with the other fields blank, refreshes the short info and title, then shows dialog
 * 2.
 */
package com.mivorio.dev821064.app954568;

final class TrackInfoResetRunnable implements Runnable {
	final Audio516483 audio;
	final AudioItem item;

	TrackInfoResetRunnable(Audio516483 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.addToHistory();
		audio.updateHistoryControls();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.updateShortInfoAndTitle();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
