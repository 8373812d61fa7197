package com.mivorio.dev821064.app954568;

final class Audio516480$16 implements TrackInfoTask.Listener {
	final Audio516480 outer;
	final AudioItem item;

	Audio516480$16(Audio516480 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo2 result) {
		outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onTrackInfoFailed() {
		// A failed fetch keeps the item's url, so it is not asked again, and ends in the error
		// toast.
		outer.lastBadHtml = this.item.url;
		outer.showTrackInfo(this.item, null);
	}
}
