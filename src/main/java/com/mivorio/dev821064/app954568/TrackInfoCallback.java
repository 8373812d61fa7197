package com.mivorio.dev821064.app954568;

/**
 * Fills the owner's track-info fields from the fetched metadata, removes dialog 3 and then shows
 * dialog 2. The title and description always come from the item.
 */
final class TrackInfoCallback implements TrackMetadataListener {
    final Audio515800 owner;
    final AudioItem item;

    TrackInfoCallback(Audio515800 a, AudioItem r) {
        owner = a;
        item = r;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata ti) {
        owner.removeDialog(3);
        owner.prepareTrackInfo();
        owner.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings rather than null.
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.finalizeTrackInfo();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoState();
        owner.showDialog(2);
    }
}
