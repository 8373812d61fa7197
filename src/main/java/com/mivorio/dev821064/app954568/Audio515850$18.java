/*
 * Runnable that shows dialog 2 for an item with only its title and description, after removing
 * dialog 3 and blanking artist, album, year and shoutcast.
 */
package com.mivorio.dev821064.app954568;

final class Audio515850$18 implements Runnable {
	final Audio515850 audio;
	final AudioItem item;
	
	Audio515850$18(final Audio515850 context, AudioItem i) {
		audio = context;
		item = i;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
    	
		Audio515850.access$5300(audio);
		
		Audio515850.access$5500(audio);
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio515850.access$5100(audio);

		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	}

}
