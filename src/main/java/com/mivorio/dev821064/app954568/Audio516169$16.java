package com.mivorio.dev821064.app954568;

final class Audio516169$16 implements MetadataFetchTask.DialogListener {

    private final Audio516169 outer;

    private final AudioItem item;

    Audio516169$16(final Audio516169 audio516169,
            final AudioItem audioItem) {
        this.outer = audio516169;
        this.item = audioItem;
    }

    @Override
    public final void onTrackData(TrackInfo2 trackInfo) {

        Audio516169.access$3300(
                this.outer, this.item, trackInfo);

    }

    @Override
    public final void onError(String errorMessage, int errorCode) {

        // Only error codes -3 and -1 record a message; all other codes are ignored.
        switch (errorCode) {
        case -3:
        case -1:
            outer.trackInfoError = errorMessage;
            break;
        }
        return;

    }
}
