package com.mivorio.dev821064.app954568;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio516482 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio516482 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This fills the same fields as the track-info callback, but leaves artist, album, year
        // and shoutcast blank.
        owner.removeDialog(3);
        Audio516482.access$5300(owner);
        Audio516482.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio516482.access$5100(owner);
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }
}
