/*
 * Callback that removes dialog 3, fills the activity's track-info fields from the item and the
 * returned info, and then shows dialog 2.
 */
package com.mivorio.dev821064.app954568;

final class Audio515850$17 implements TrackInfoCallback {
	final Audio515850 audio;
	final AudioItem item;
	
	Audio515850$17(Audio515850 a, AudioItem i) {
		audio = a;
		item = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
    	
		Audio515850.access$5300(audio);
		
		audio.trackInfoTitle = item.title;
		// A null trackInfo blanks the artist, album and year, so values from an earlier track are
		// not shown.
		if (trackInfo != null) {
    		audio.trackInfoArtist = trackInfo.artist;
    		audio.trackInfoAlbum = trackInfo.album;
    		audio.trackInfoYear = trackInfo.year;
    	} else {
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    	}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio515850.access$5100(audio);

		audio.showingTrackInfo = true;
		
		Audio515850.access$5500(audio);
		
		audio.showDialog(2);
	}

	
}
