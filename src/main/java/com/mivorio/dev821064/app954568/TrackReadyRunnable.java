/*
 * Runnable that replaces the owner's dialog 3 with dialog 2, filling the owner's track info fields
 * from the item's title and description and blanking artist, album, year and shoutcast between
 * prepareTrackInfo and finalizeTrackInfo.
 */
package com.mivorio.dev821064.app954568;

final class TrackReadyRunnable implements Runnable {
    final Audio515800 owner;
    final AudioItem item;

    TrackReadyRunnable(Audio515800 a, AudioItem r) {
        owner = a;
        item = r;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.prepareTrackInfo();
        owner.updateTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.finalizeTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
