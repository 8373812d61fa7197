package com.mivorio.dev821064.app954568;

final class Audio515979$17
implements TrackInfoTask.Listener {
    final /* synthetic */ Audio515979 outer;
    final /* synthetic */ AudioItem item;

    Audio515979$17(Audio515979 audio515979, AudioItem audioItem) {
        this.outer = audio515979;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackInfo) {
        // Dialog 3 is removed before the track info is filled in and dialog 2 is shown.
        this.outer.removeDialog(3);
        Audio515979.access$5300(outer);
        this.outer.infoTitle = this.item.title;
        // With null track info, artist, album and genre become empty strings rather than null.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        // The comment is always cleared, whether or not track info arrived.
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.url;
        Audio515979.access$5100(outer);
        this.outer.showTrackInfo = true;
        Audio515979.access$5500(outer);
        this.outer.showDialog(2);
    }

    // A failed read shows the item's own data.
    @Override
    public final void onTrackInfoFailed() {
        onTrackInfoReady(null);
    }
}
