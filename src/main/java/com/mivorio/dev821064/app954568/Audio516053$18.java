package com.mivorio.dev821064.app954568;

final class Audio516053$18 implements Runnable {
    final Audio516053 outer;
    final AudioItem item;

    Audio516053$18(Audio516053 a_516053, AudioItem arg2) {
        this.outer = a_516053;
        this.item = arg2;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio516053.access$5300(this.outer);
        // This sets the same fields as the null-info case of onTrackInfo. Here access$5500 is
        // called before the fields are set.
        Audio516053.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio516053.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
