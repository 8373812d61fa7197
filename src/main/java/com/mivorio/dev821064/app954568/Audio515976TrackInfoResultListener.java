/*
 * Relays a metadata task's result for one audio item to the activity, which shows the track info.
 * On error it only stores the returned text for two codes and otherwise does nothing.
 */
package com.mivorio.dev821064.app954568;

final class Audio515976TrackInfoResultListener implements MetadataTask.ResultListener {
    final Audio515976 activity;
    final AudioItem audioItem;

    Audio515976TrackInfoResultListener(final Audio515976 audio515976, AudioItem audioItem) {
        this.activity = audio515976;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        Audio515976.showTrackInfoFromListener(this.activity, this.audioItem, downloadResult);
    }

    @Override
    public final void onError(String htmlBefore, int errorStatus) {
        // Only the error codes -3 and -1 keep the returned text
        if (errorStatus == -3 || errorStatus == -1) {
            this.activity.lastBadHtml = htmlBefore;
        }
    }
}
