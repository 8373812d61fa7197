package com.mivorio.dev821064.app954568;

/**
 * Bridges metadata-fetch results back to the owning activity for the item captured at creation.
 */
final class Audio515797$16 implements TrackInfoTask.Listener
{
	final Audio515797 this$0;
	final AudioItem val$item;

	@Override
	public void onTrackInfoReady (TrackInfo2 trackInfo)
	{
		this$0.showTrackInfo (val$item, trackInfo);
	}

	@Override
	public void onTrackInfoFailed ()
	{
		// A failed fetch records the item's url in lastBadHtml, so it is not asked again, and ends
		// in the error toast.
		this$0.lastBadHtml = val$item.url;
		this$0.showTrackInfo (val$item, null);
	}

	Audio515797$16(Audio515797 audio,AudioItem item)
	{
		this.this$0 = audio;
		val$item = item;
	}
}
