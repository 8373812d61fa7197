package com.mivorio.dev821064.app954568;

final class Audio515975$17
implements TrackInfoTask.Listener {
    final Audio515975 owner;
    final AudioItem item;

    Audio515975$17(Audio515975 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Closes dialog 3 and opens dialog 2 with the item's title and description.
     */
    @Override
    public final void onTrackInfoReady(TrackInfo2 trackInfo) {
        this.owner.removeDialog(3);
        Audio515975.stopProgressBlink(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with empty strings rather than nulls for artist,
        // album and year.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // All fields are assigned before refreshTrackInfo and showDialog(2) run.
        Audio515975.refreshTrackInfo(this.owner);
        this.owner.showingTrackInfo = true;
        Audio515975.resetTitleBlink(this.owner);
        this.owner.showDialog(2);
    }

    // A failed read shows the item's own data.
    @Override
    public final void onTrackInfoFailed() {
        onTrackInfoReady(null);
    }
}
