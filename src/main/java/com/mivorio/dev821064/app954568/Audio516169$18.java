package com.mivorio.dev821064.app954568;

final class Audio516169$18 implements Runnable {

    private final Audio516169 outer;

    private final AudioItem item;

    Audio516169$18(final Audio516169 audio516169,
            final AudioItem audioItem) {
        this.outer = audio516169;
        this.item = audioItem;
    }

    @Override
    public final void run() {

        this.outer.removeDialog(3);

        Audio516169.access$5300(
                this.outer);

        Audio516169.access$5500(
                this.outer);

        this.outer.trackTitle = this.item.title;

        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackLocation = this.item.url;

        Audio516169.access$5100(
                this.outer);

        this.outer.trackInfoRequested = true;

        outer.showDialog(2);
    }
}
