package com.mivorio.dev821064.app954568;

// Receives the outcome of fetching metadata for an audio item.
final class MetadataDialogListener implements MetadataFetchTask.DialogListener {
    final Audio516482 owner;
    final AudioItem item;

    MetadataDialogListener(Audio516482 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        Audio516482.access$3300(this.owner, this.item, result);
    }

    @Override
    public final void onError(String bad_html, int error_code) {
        // Only codes -3 and -1 record the returned HTML on the owner. Every other error code is
        // dropped without any effect.
        switch ( error_code ) {
            case -3:
            case -1:
                this.owner.badHtml = bad_html;
                break;
            default:
                // Other errors are ignored
                break;
        }
    }
}
