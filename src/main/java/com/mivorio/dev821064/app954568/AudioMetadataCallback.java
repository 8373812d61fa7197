/*
 * Callback that copies artist, album and year from the TrackInfo result into the owner, or empty
 * strings when the result is null. Title and description come from the item in both cases, and
 * shoutcast is always cleared.
 */
package com.mivorio.dev821064.app954568;

/**
 * On completion remove metadata dialog and show track info.
 */
final class AudioMetadataCallback implements TrackInfoCallback {
    final Audio515971 owner;
    final AudioItem item;

    AudioMetadataCallback(Audio515971 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Fills the owner's track info fields and shows the track info dialog.
     */
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.removeTrackInfoCallback();
        owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        
        owner.createDescriptionView();
        owner.showingTrackInfo = true;
		// The error callback is dropped only after the description view is built, just before
		// dialog 2 is shown.
		owner.removeTrackInfoErrorCallback();
        owner.showDialog(2);
    }
}
