package com.mivorio.dev821064.app954568;

final class Audio516053$17 implements TrackInfoTask.Listener {
    final Audio516053 outer;
    final AudioItem item;

    Audio516053$17(Audio516053 a_516053, AudioItem arg2) {
        this.outer = a_516053;
        this.item = arg2;
    }

    @Override // com.mivorio.dev821064.app954568.TrackInfoTask$Listener
    public final void onTrackInfoReady(TrackInfo2 arg3) {
        this.outer.removeDialog(3);
        Audio516053.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // With no info, artist, album and year are blanked so that values from an earlier track
        // are not shown. Title and description always come from the item.
        if(arg3 == null) {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        else {
            this.outer.trackInfoArtist = arg3.artist;
            this.outer.trackInfoAlbum = arg3.album;
            this.outer.trackInfoYear = arg3.year;
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio516053.access$5100(this.outer);
        // showingTrackInfo is set before showDialog(2). Dialog 3 is removed first.
        this.outer.showingTrackInfo = true;
        Audio516053.access$5500(this.outer);
        this.outer.showDialog(2);
    }

    // A failed read shows the item's own data.
    @Override // com.mivorio.dev821064.app954568.TrackInfoTask$Listener
    public final void onTrackInfoFailed() {
        onTrackInfoReady(null);
    }
}
