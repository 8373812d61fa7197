/*
 * Dialog listener bound to one Audio515972 and one AudioItem. A result shows track info for that
 * item; a failure stores the returned HTML in lastBadHtml only for error codes -3 and -1.
 */
package com.mivorio.dev821064.app954568;

final class Audio515972$16 implements MetadataFetchTask.DialogListener {
    final com.mivorio.dev821064.app954568.Audio515972 this$0;
    final AudioItem val$item;

    Audio515972$16(com.mivorio.dev821064.app954568.Audio515972 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;        
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        this$0.showTrackInfo(val$item, metadata);
    }

    @Override
    public final void onFailure(String html, int errorCode) {
        // Any other error code is ignored and leaves lastBadHtml unchanged.
        if (errorCode != -3 && errorCode != -1) {
            return;
        } else {
            this$0.lastBadHtml = html;
            return;
        }
    }
}
