package com.mivorio.dev821064.app954568;

/**
 * On load, removes dialog 3, fills the activity's track info fields for the item, and shows dialog
 * 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio516061 activity;

    final AudioItem item;

    TrackInfoLoadedCallback(Audio516061 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override // com.mivorio.dev821064.app954568.TrackInfoCallback
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoFields();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with the item's title and description and empty
        // artist, album and year.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.setTrackInfoVisible();
        this.activity.showDialog(2);
    }
}
