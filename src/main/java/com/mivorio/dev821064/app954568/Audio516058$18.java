package com.mivorio.dev821064.app954568;

final class Audio516058$18 implements Runnable
{
	final Audio516058 outer;
	final AudioItem item;
	
	Audio516058$18(final Audio516058 audio516058, final AudioItem item)
	{
		outer = audio516058;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This gives the same result as a track-info callback with null info: the item's title and
		// description, blank fields, then dialog 2.
		outer.removeDialog(3);

		Audio516058.access$5300(outer);
		Audio516058.access$5500(outer);
		
		outer.trackInfoTitle = item.title;
    	outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	Audio516058.access$5100(outer);
    	outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
}
