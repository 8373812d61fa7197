/*
 * Listener tied to one Audio516325 and AudioItem: track info is passed on to access$3300 with the
 * item, and error codes -3 and -1 store the message in lastBadHtml, while other codes are ignored.
 */
package com.mivorio.dev821064.app954568;

final class Audio516325$16 implements MetadataFetchTask.DialogListener {
    final Audio516325 outer;
    final AudioItem item;

    Audio516325$16(Audio516325 audio, AudioItem ai) {
        outer = audio;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 ti) {
        Audio516325.access$3300(outer, item, ti);
    }

    @Override
    public final void onError(String message, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadHtml = message;
                break;
            default:
        }
    }
}
