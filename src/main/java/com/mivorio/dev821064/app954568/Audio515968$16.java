/*
 * Passes metadata fetch results for one item to its activity, and records the URL of a failed
 * fetch on the activity for two specific codes.
 */
package com.mivorio.dev821064.app954568;

final class Audio515968$16 implements MetadataFetchTask.DialogListener {

    final Audio515968 activity;
    final AudioItem item;

    Audio515968$16(Audio515968 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataFetched(TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onFetchFailed(String str, int i) {
        // Only codes -3 and -1 store the URL in lastFailedUrl. All other codes are ignored.
        switch (i) {
            case -3:
            case -1:
                this.activity.lastFailedUrl = str;
                return;
            default:
                return;
        }
    }
}
