/*
 * Fills the owner's track-info fields, from fetched data or from the item itself, then shows the
 * info dialog.
 */
package com.mivorio.dev821064.app954568;

final class TrackInfoCallbackListener implements TrackInfoTask.Listener {
    final Audio516482 owner;
    final AudioItem item;

    TrackInfoCallbackListener(Audio516482 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackInfo) {
        // Dialog 3 is removed and old info cleared before the new fields are written.
        this.owner.removeDialog(3);
        Audio516482.clearTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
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
        Audio516482.applyTrackInfo(owner);
        // Set after applyTrackInfo and before the refresh, so the refreshed dialog sees loaded
        // info.
        this.owner.trackInfoLoaded = true;
        Audio516482.refreshTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }

    // A failed read shows the item's own data.
    @Override
    public final void onTrackInfoFailed() {
        // Passing null takes the branch that blanks the artist, album and year fields.
        onTrackInfoReady(null);
    }
}
