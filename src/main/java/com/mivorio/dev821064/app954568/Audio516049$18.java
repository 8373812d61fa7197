/*
 * Closes dialog 3 and opens dialog 2 with track info made only from the AudioItem's title and
 * description, clearing artist, album, year and shoutcast. Unlike the TrackInfo callback, it calls
 * access$5500 before the fields are set.
 */
package com.mivorio.dev821064.app954568;

final class Audio516049$18
	implements java.lang.Runnable
{

	Audio516049$18(Audio516049 audio516049, AudioItem audioitem)
	{
		this.this$0=audio516049;item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio516049.access$5300(this$0);
		Audio516049.access$5500(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio516049.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio516049 this$0;
	final AudioItem item;
}
