package com.mivorio.dev821064.app954568;

final class Audio516184$16 implements TrackInfoTask.Listener {

	final /* synthetic */ Audio516184 this$0;
	
	final /* synthetic */ AudioItem item;
	
	Audio516184$16(final Audio516184 audio, final AudioItem item) {
		this.this$0 = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(final TrackInfo2 result) {
		// The result is passed on through access$3300 together with the item this listener was
		// created for.
		Audio516184.access$3300(this.this$0, this.item, result);
	}
	
	@Override
	public final void onTrackInfoFailed() {
		// A failed fetch keeps the item's url in lastBadHtml, so it is not asked again, and ends in
		// the error toast.
		this.this$0.lastBadHtml = this.item.url;
		Audio516184.access$3300(this.this$0, this.item, null);
	}
}
