/*
 * Shows the track info dialog for one AudioItem with only its title and description, leaving
 * artist, album, year and shoutcast empty. It follows the same steps as the track info callback,
 * except that it hides the notification before filling the fields.
 */
package com.mivorio.dev821064.app954568;

final class Audio515806$18 implements Runnable {
    private final Audio515806 owner;
    private final AudioItem item;

    Audio515806$18(Audio515806 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.loadCoverArt();
        this.owner.hideNotification();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.loadStreamedTrackInfoDialog();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
