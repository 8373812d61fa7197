package com.mivorio.dev821064.app954568;

final class Audio516485$18 implements Runnable
{
	final Audio516485 outer;
	
	final AudioItem item;
	
	Audio516485$18(Audio516485 outer1, AudioItem audioitem)
	{
		super();
		this.outer = outer1;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		// Here there is no lookup result, so only the title and description come from the item and
		// every other info field is blanked.
		outer.removeDialog(3);
		Audio516485.access$5300(outer);
		Audio516485.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		Audio516485.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
