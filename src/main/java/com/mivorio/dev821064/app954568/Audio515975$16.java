package com.mivorio.dev821064.app954568;

/**
 * Listener that shows the fetched track info for item on owner.
 */
final class Audio515975$16
implements MetadataFetchTask.DialogListener {
    final Audio515975 owner;
    final AudioItem item;

    Audio515975$16(Audio515975 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void forwardResult(TrackInfo2 trackInfo) {
        Audio515975.showTrackInfo(this.owner, this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only these two codes keep the HTML; with any other code the previous value stays.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
