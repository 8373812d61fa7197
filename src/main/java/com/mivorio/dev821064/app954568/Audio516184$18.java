package com.mivorio.dev821064.app954568;

final class Audio516184$18 implements Runnable {

	final /* synthetic */ Audio516184 this$0;
	
	final /* synthetic */ AudioItem item;
	
	Audio516184$18(final Audio516184 audio, final AudioItem item) {
		this.this$0 = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// This gives the same display as a null track-info result. Only the title and description
		// come from the item, the other fields are blanked, and then dialog 2 is shown.
		this.this$0.removeDialog(3);
		Audio516184.access$5300(this.this$0);
		Audio516184.access$5500(this.this$0);
		
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio516184.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
	}
}
