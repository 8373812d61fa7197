package com.mivorio.dev821064.app954568;

final class Audio516058$17 implements TrackInfoTask.Listener
{
	final Audio516058 outer;
	final AudioItem item;
	
	Audio516058$17(final Audio516058 audio516058, final AudioItem item)
	{
		outer = audio516058;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(final TrackInfo2 info)
	{
		// Dialog 3 is removed before dialog 2 is shown with the new track fields.
		outer.removeDialog(3);

		Audio516058.access$5300(outer);
		
		outer.trackInfoTitle = item.title;
    	if (info != null)
    	{
    		outer.trackInfoArtist = info.artist;
    		outer.trackInfoAlbum = info.album;
    		outer.trackInfoYear = info.year;
    	}
    	else
    	{
    		// With no info, artist, album and year are blanked so the previous item's values don't
    		// carry over.
    		outer.trackInfoArtist = "";
    		outer.trackInfoAlbum = "";
    		outer.trackInfoYear = "";
    	}
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	Audio516058.access$5100(outer);

    	outer.showingTrackInfo = true;

		Audio516058.access$5500(outer);
		outer.showDialog(2);
	}

	// A failed read shows the item's own data.
	@Override
	public final void onTrackInfoFailed()
	{
		onTrackInfoReady(null);
	}
	
}
