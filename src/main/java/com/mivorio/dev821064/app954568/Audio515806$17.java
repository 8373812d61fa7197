/*
 * Receives track info for one AudioItem and shows it: it removes dialog 3, starts loading cover
 * art, fills the owner's track info fields and then shows dialog 2. Title and description always
 * come from the item, while artist, album and year come from the TrackInfo.
 */
package com.mivorio.dev821064.app954568;

final class Audio515806$17 implements TrackInfoCallback {
    private final Audio515806 owner;
    private final AudioItem item;

    Audio515806$17(Audio515806 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.loadCoverArt();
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
        // The shoutcast field is cleared in both cases.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.loadStreamedTrackInfoDialog();
        this.owner.showingTrackInfo = true;
        this.owner.hideNotification();
        this.owner.showDialog(2);
    }
}
