package com.mivorio.dev821064.app954568;

final class Audio516169$17 implements TrackInfoTask.Listener {

    private final Audio516169 outer;

    private final AudioItem item;

    Audio516169$17(final Audio516169 audio516169,
            final AudioItem audioItem) {
        this.outer = audio516169;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackInfo) {

        // Dialog 3 is closed before the fields are filled, and dialog 2 opens only after
        // trackInfoRequested is set.
        outer.removeDialog(3);

        Audio516169.access$5300(
                this.outer);

        outer.trackTitle = item.title;

        // Metadata
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }

        this.outer.trackComment = "";

        this.outer.trackLocation = item.url;

        Audio516169.access$5100(
                this.outer);

        this.outer.trackInfoRequested = true;

        Audio516169.access$5500(
                this.outer);

        outer.showDialog(2);
    }

    // A failed read shows the item's own data.
    @Override
    public final void onTrackInfoFailed() {
        onTrackInfoReady(null);
    }
}
