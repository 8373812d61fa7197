/*
 * Shows the track info dialog without looked-up metadata. It closes dialog 3, clears and refreshes
 * the view, and fills only the title and description from the audio item, leaving the other fields
 * empty, then opens dialog 2.
 */
package com.mivorio.dev821064.app954568;

final class Audio515976TrackInfoRunnable implements Runnable {
    final Audio515976 activity;
    final AudioItem audioItem;

    Audio515976TrackInfoRunnable(final Audio515976 audio515976, AudioItem audioItem) {
        this.activity = audio515976;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio515976.clearTrackInfoDialog(this.activity);
        // The view is refreshed here before the fields are filled, whereas the info callback
        // refreshes after filling them.
        Audio515976.refreshTrackInfoView(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio515976.prepareTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
