/*
 * Handles the result of a track info lookup for one item. It removes dialog 3 and the progress
 * dialog, fills the activity's track-info fields from the item and the result, then releases the
 * task and shows dialog 2.
 */
package com.mivorio.dev821064.app954568;

final class Audio515968$17 implements TrackInfoCallback {

    final Audio515968 activity;
    final AudioItem item;

    Audio515968$17(Audio515968 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.dismissProgressDialog();
        // Title and description always come from the item, whether or not the lookup returned
        // anything.
        this.activity.trackInfoTitle = this.item.title;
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
        this.activity.showPoweredBy();
        this.activity.showingTrackInfo = true;
        this.activity.releaseTrackInfoTask();
        this.activity.showDialog(2);
    }
}
