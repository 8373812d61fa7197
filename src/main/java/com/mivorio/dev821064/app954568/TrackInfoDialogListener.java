package com.mivorio.dev821064.app954568;

/**
 * Passes metadata fetch results for one item back to the activity.
 */
final class TrackInfoDialogListener implements MetadataFetchTask.DialogListener {

    final Audio516061 activity;

    final AudioItem item;

    TrackInfoDialogListener(Audio516061 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override // com.mivorio.dev821064.app954568.MetadataFetchTask.DialogListener
    public final void onTrackInfoFetched(TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override // com.mivorio.dev821064.app954568.MetadataFetchTask.DialogListener
    public final void onFetchFailed(String response, int code) {
        // Codes -1 and -3 keep the response in lastBadHtml. Code -2 and any other code are
        // ignored.
        switch (code) {
            case -3:
            case -1:
                this.activity.lastBadHtml = response;
                return;
            case -2:
            default:
                return;
        }
    }
}
