package com.mivorio.dev821064.app954568;

final class Audio515797$17 implements TrackInfoTask.Listener
{
	final Audio515797 this$0;
	final AudioItem val$item;

	@Override
	public void onTrackInfoReady (TrackInfo2 trackInfo)
	{
		this$0.removeDialog (3);

		this$0.clearTrackInfo();

		this$0.trackInfoTitle = val$item.title;
		// Without metadata, artist, album and year are blanked so values from an earlier track
		// never show; title and description always come from the item.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.applyTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.refreshTrackInfoDialog();
		this$0.showDialog (2);
	}

	// A failed read shows the item's own data.
	@Override
	public void onTrackInfoFailed ()
	{
		onTrackInfoReady (null);
	}

	Audio515797$17(Audio515797 audio,AudioItem item)
	{
		this.this$0 = audio;
		val$item = item;
	}
}
