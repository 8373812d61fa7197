/*
 * Callback that replaces dialog 3 with dialog 2, filling the activity's track info fields from the
 * item and the received data. When data is null, artist, album and year are blank. Access$5300
 * runs after the dialog is removed, and access$5500 just before dialog 2 is shown, after the
 * fields are filled.
 */
package com.mivorio.dev821064.app954568;

final class Audio516210$17 implements TrackInfoCallback {
	final Audio516210 activity;
	final AudioItem item;
	
	Audio516210$17(Audio516210 paramAudio516210, AudioItem item) {
		this.activity = paramAudio516210;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo data) {
		activity.removeDialog(3);
		Audio516210.access$5300(activity);
		activity.trackInfoTitle = item.title;
		if (data != null) {
			activity.trackInfoArtist = data.artist;
			activity.trackInfoAlbum = data.album;
			activity.trackInfoYear = data.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio516210.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio516210.access$5500(activity);
		activity.showDialog(2);
	}
}
