package com.mivorio.dev821064.app954568;

final class Audio515975$18
implements Runnable {
    final Audio515975 owner;
    final AudioItem item;

    Audio515975$18(Audio515975 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Opens dialog 2 with only the item's title and description.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio515975.stopProgressBlink(this.owner);
        Audio515975.resetTitleBlink(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // Cleared so values left from an earlier item are not shown.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio515975.refreshTrackInfo(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
