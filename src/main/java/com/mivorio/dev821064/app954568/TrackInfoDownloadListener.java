/*
 * Passes a download result for one AudioItem on to Audio516207.handleTrackInfoResult; on error it
 * stores the error text on the activity for codes -3 and -1 only.
 */
package com.mivorio.dev821064.app954568;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DialogListener {
    final Audio516207 activity;
    final AudioItem item;

    TrackInfoDownloadListener(final Audio516207 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        Audio516207.handleTrackInfoResult(activity, item, info);
    }

    @Override
    public final void onError(String errorText, int errorCode) {
        // Both handled codes do the same thing; any other code leaves lastErrorMessage unchanged.
        switch (errorCode) {
            case -3:
                activity.lastErrorMessage = errorText;
                break;

            case -1:
                activity.lastErrorMessage = errorText;
                break;

            default:
                break;
        }
    }
}
