package com.mivorio.dev821064.app954568;

/**
 * Listener that shows the fetched track info for item on owner.
 */
final class Audio515975$16
implements TrackInfoTask.Listener {
    final Audio515975 owner;
    final AudioItem item;

    Audio515975$16(Audio515975 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackInfo) {
        Audio515975.showTrackInfo(this.owner, this.item, trackInfo);
    }

    @Override
    public final void onTrackInfoFailed() {
        // A failed fetch keeps the item's url, so it is not asked again, and ends in the error toast.
        this.owner.lastBadHtml = this.item.url;
        Audio515975.showTrackInfo(this.owner, this.item, null);
    }
}
