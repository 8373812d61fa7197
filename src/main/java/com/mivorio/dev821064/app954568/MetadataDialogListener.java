package com.mivorio.dev821064.app954568;

// Receives the outcome of fetching metadata for an audio item.
final class MetadataDialogListener implements TrackInfoTask.Listener {
    final Audio516482 owner;
    final AudioItem item;

    MetadataDialogListener(Audio516482 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 result) {
        Audio516482.showTrackInfo(this.owner, this.item, result);
    }

    @Override
    public final void onTrackInfoFailed() {
        // A failure records the item's url on the owner, so it is not asked again, and ends in the
        // error toast.
        this.owner.badHtml = this.item.url;
        Audio516482.showTrackInfo(this.owner, this.item, null);
    }
}
