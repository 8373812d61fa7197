package com.mivorio.dev821064.app954568;

final class Audio516324$18 implements Runnable {

	Audio516324$18(Audio516324 this$0, AudioItem audioItem) {
		this.outer = this$0;
		this.audioItem =  audioItem;
	}
	
	final Audio516324 outer;
	final AudioItem audioItem;

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.clearYoutubeCoverImage();
		outer.trackInfoTitle = audioItem.title;

		outer.trackInfoArtist = "";

		outer.trackInfoAlbum = "";

		outer.trackInfoYear = "";

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;

		outer.showTrackInfo();
		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}

}
