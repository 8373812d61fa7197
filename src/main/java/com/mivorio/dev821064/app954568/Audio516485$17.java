package com.mivorio.dev821064.app954568;

final class Audio516485$17 implements TrackInfoTask.Listener
{
	final Audio516485 outer;
	final AudioItem item;
	
	Audio516485$17(Audio516485 outer1, AudioItem audioitem)
	{
		super();
		this.outer = outer1;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo2 trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown. A null trackinfo blanks artist, album and
		// year, and the shoutcast field is always blank.
		outer.removeDialog(3);
		Audio516485.access$5300(outer);
		outer.infoTitle = item.title;
		if (trackinfo != null)
		{
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoYear = trackinfo.year;
		} else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		Audio516485.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio516485.access$5500(outer);
		outer.showDialog(2);
	}

	// A failed read shows the item's own data.
	@Override
	public final void onTrackInfoFailed()
	{
		onTrackInfoReady(null);
	}
}
