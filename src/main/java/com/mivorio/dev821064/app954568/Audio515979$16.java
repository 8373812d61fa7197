package com.mivorio.dev821064.app954568;

final class Audio515979$16
implements TrackInfoTask.Listener {
    final /* synthetic */ Audio515979 outer;
    final /* synthetic */ AudioItem item;

    Audio515979$16(Audio515979 audio515979, AudioItem audioItem) {
        this.outer = audio515979;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 downloadResult) {
        // The download result is passed to the outer activity together with the item captured at
        // creation.
        Audio515979.access$3300(outer, this.item, downloadResult);
    }

    @Override
    public final void onTrackInfoFailed() {
        // A failed fetch stores the item's url as the metadata message, so it is not asked again,
        // and ends in the error toast.
        this.outer.metadataMessage = this.item.url;
        Audio515979.access$3300(outer, this.item, null);
    }
}
