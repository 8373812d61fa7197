package com.mivorio.dev821064.app954568;

final class Audio515979$18
implements Runnable {
    final /* synthetic */ Audio515979 outer;
    final /* synthetic */ AudioItem item;

    Audio515979$18(Audio515979 audio515979, AudioItem audioItem) {
        this.outer = audio515979;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This is the same flow as the TrackInfoListener result, but with no track info, so every
        // field except title and path is blank.
        this.outer.removeDialog(3);
        Audio515979.access$5300(outer);
        Audio515979.access$5500(outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.url;
        Audio515979.access$5100(outer);
        this.outer.showTrackInfo = true;
        this.outer.showDialog(2);
    }
}
