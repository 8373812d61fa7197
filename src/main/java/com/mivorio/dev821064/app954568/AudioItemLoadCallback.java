package com.mivorio.dev821064.app954568;

/**
 * Callback for metadata results.
 */
final class AudioItemLoadCallback implements MetadataFetchTask.DialogListener {
    final Audio515971 owner;
    final AudioItem item;

    AudioItemLoadCallback(Audio515971 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Hands the result to the owning activity.
     */
    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        owner.addAudioItemMetadata(this.item, trackInfo);
    }

    /**
     * Keeps the description for error codes -3 and -1.
     */
    @Override
    public final void onError(String description, int code) {
        if (code == -3 || code == -1) {
            // Any other code is ignored, and the previously stored lastTrackInfoHtml stays in
            // place.
            owner.lastTrackInfoHtml = description;
        }
    }
}
