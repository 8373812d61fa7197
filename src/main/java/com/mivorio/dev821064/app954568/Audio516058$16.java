package com.mivorio.dev821064.app954568;

final class Audio516058$16 implements TrackInfoTask.Listener
{
	final  Audio516058 outer;
	final AudioItem item;
	
	Audio516058$16(final Audio516058 audio516058, final AudioItem item)
	{
		outer = audio516058;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(final TrackInfo2 result)
	{
		Audio516058.access$3300(outer, item, result);
	}
	
	@Override
	public final void onTrackInfoFailed()
	{
		// A failed fetch stores the item's url in lastBadHtml, so it is not asked again, and ends
		// in the error toast.
		outer.lastBadHtml = item.url;
		Audio516058.access$3300(outer, item, null);
	}
}
