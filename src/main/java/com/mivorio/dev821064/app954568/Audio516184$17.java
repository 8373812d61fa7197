package com.mivorio.dev821064.app954568;

final class Audio516184$17 implements TrackInfoTask.Listener {

	final /* synthetic */ Audio516184 this$0;
	
	final /* synthetic */ AudioItem item;
	
	Audio516184$17(final Audio516184 audio, final AudioItem item) {
		this.this$0 = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(final TrackInfo2 trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		Audio516184.access$5300(this.this$0);
		
		this.this$0.trackInfoTitle = this.item.title;
		
		// A null trackInfo still shows the dialog, with artist, album and year blank. The title
		// and description always come from the item.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
		Audio516184.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio516184.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}

	// A failed read shows the item's own data.
	@Override
	public final void onTrackInfoFailed() {
		onTrackInfoReady(null);
	}
}
