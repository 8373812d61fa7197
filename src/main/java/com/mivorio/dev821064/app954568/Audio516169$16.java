package com.mivorio.dev821064.app954568;

final class Audio516169$16 implements TrackInfoTask.Listener {

    private final Audio516169 outer;

    private final AudioItem item;

    Audio516169$16(final Audio516169 audio516169,
            final AudioItem audioItem) {
        this.outer = audio516169;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackInfo) {

        Audio516169.access$3300(
                this.outer, this.item, trackInfo);

    }

    @Override
    public final void onTrackInfoFailed() {

        // A failed fetch records the item's url, so it is not asked again, and ends in the error
        // toast.
        outer.trackInfoError = item.url;
        Audio516169.access$3300(
                this.outer, this.item, null);

    }
}
