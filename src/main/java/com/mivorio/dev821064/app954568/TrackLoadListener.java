package com.mivorio.dev821064.app954568;

/**
 * Forwards fetched track info to the owner. On failure, the item's url goes to owner.lastBadHtml,
 * so it is not asked again, and the owner shows the error toast.
 */
final class TrackLoadListener implements TrackInfoTask.Listener {
    final Audio515800 owner;
    final AudioItem item;

    TrackLoadListener(Audio515800 a, AudioItem r) {
        owner = a;
        item = r;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 ti) {
        owner.onTrackInfoLoaded(item, ti);
    }

    @Override
    public final void onTrackInfoFailed() {
        owner.lastBadHtml = item.url;
        owner.onTrackInfoLoaded(item, null);
    }
}
