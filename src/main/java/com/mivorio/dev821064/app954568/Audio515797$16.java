package com.mivorio.dev821064.app954568;

/**
 * Bridges metadata-fetch results back to the owning activity for the item captured at creation.
 */
final class Audio515797$16 implements MetadataFetchTask.DialogListener
{
	final Audio515797 this$0;
	final AudioItem val$item;

	@Override
	public void onTrackInfo (TrackInfo2 trackInfo)
	{
		this$0.showTrackInfo (val$item, trackInfo);
	}

	@Override
	public void onPathResolved (String path, int error)
	{
		// Only error codes -3 and -1 record the path in lastBadHtml; any other code leaves it
		// unchanged.
		if (error == -3 || error == -1)
			this$0.lastBadHtml = path;
	}

	Audio515797$16(Audio515797 audio,AudioItem item)
	{
		this.this$0 = audio;
		val$item = item;
	}
}
