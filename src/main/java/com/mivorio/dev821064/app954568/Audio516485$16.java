package com.mivorio.dev821064.app954568;

final class Audio516485$16 implements TrackInfoTask.Listener 
{
	final Audio516485 outer;
	
	final AudioItem item;
	
	Audio516485$16(Audio516485 outer1, AudioItem audioitem)
	{
		super();
		this.outer = outer1;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo2 trackInfo2)
	{
		Audio516485.access$3300(outer, item, trackInfo2);
	}

	@Override
	public final void onTrackInfoFailed()
	{
		// A failed fetch keeps the item's url, so it is not asked again, and ends in the error
		// toast.
		outer.lastBadHtml = item.url;
		Audio516485.access$3300(outer, item, null);
	}
}
