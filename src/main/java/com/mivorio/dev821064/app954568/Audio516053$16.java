package com.mivorio.dev821064.app954568;

final class Audio516053$16 implements TrackInfoTask.Listener {
    final Audio516053 outer;
    final AudioItem item;

    Audio516053$16(Audio516053 a_516053, AudioItem arg2) {
        this.outer = a_516053;
        this.item = arg2;
    }

    @Override // com.mivorio.dev821064.app954568.TrackInfoTask$Listener
    public final void onTrackInfoReady(TrackInfo2 arg3) {
        Audio516053.access$3300(this.outer, this.item, arg3);
    }

    @Override // com.mivorio.dev821064.app954568.TrackInfoTask$Listener
    public final void onTrackInfoFailed() {
        // A failed fetch keeps the item's url in lastBadHtml, so it is not asked again, and ends
        // in the error toast.
        this.outer.lastBadHtml = this.item.url;
        Audio516053.access$3300(this.outer, this.item, null);
    }
}
