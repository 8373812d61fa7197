/*
 * Receives looked-up track info for one audio item. It closes dialog 3 and clears the activity's
 * track info fields, then refills them from the lookup and the item. Finally it marks the info as
 * showing, refreshes the view and opens dialog 2.
 */
package com.mivorio.dev821064.app954568;

final class Audio515976TrackInfoCallback implements TrackInfoListener {
    final Audio515976 activity;
    final AudioItem audioItem;

    Audio515976TrackInfoCallback(final Audio515976 audio515976, AudioItem audioItem) {
        this.activity = audio515976;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio515976.clearTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null lookup leaves artist, album and year empty, while title and description still
        // come from the audio item.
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
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio515976.prepareTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        Audio515976.refreshTrackInfoView(this.activity);
        this.activity.showDialog(2);
    }
}
