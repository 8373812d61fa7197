package com.mivorio.dev821064.app954568;

/**
 * Passes metadata fetch results for one item back to the activity.
 */
final class TrackInfoDialogListener implements TrackInfoTask.Listener {

    final Audio516061 activity;

    final AudioItem item;

    TrackInfoDialogListener(Audio516061 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onTrackInfoFailed() {
        // A failed fetch keeps the item's url in lastBadHtml, so it is not asked again, and ends
        // in the error toast.
        this.activity.lastBadHtml = this.item.url;
        this.activity.showTrackInfo(this.item, null);
    }
}
