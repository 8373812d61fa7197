package com.mivorio.dev821064.app954568;

final class Audio516324$17 implements TrackInfoTask.Listener {

	Audio516324$17(Audio516324 this$0, AudioItem audioItem) {
		this.outer = this$0;
		this.audioItem =  audioItem;
	}
	final Audio516324 outer;
	final AudioItem audioItem;
	
	@Override
	public void onTrackInfoReady(TrackInfo2 result) {
		outer.removeDialog(3);
		outer.clearTrackInfo();

		outer.trackInfoTitle = audioItem.title;

		if (result != null){
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;

		outer.showTrackInfo();
		// Set after showTrackInfo and before the dialog opens.
		outer.showingTrackInfo = true;
		outer.clearYoutubeCoverImage();

		outer.showDialog(2);
	}

	// A failed read shows the item's own data.
	@Override
	public void onTrackInfoFailed() {
		onTrackInfoReady(null);
	}

}
