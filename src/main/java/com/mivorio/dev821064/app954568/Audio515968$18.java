/*
 * Shows dialog 2 for one item without fetched metadata. It does the same steps as the lookup
 * callback with a null result, except that the task is released before the fields are filled.
 */
package com.mivorio.dev821064.app954568;

final class Audio515968$18 implements Runnable {

    final Audio515968 activity;
    final AudioItem item;

    Audio515968$18(Audio515968 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.dismissProgressDialog();
        this.activity.releaseTrackInfoTask();
        this.activity.trackInfoTitle = this.item.title;
        // Every fetched field is cleared to an empty string, so no stale artist, album or year
        // from a previous item is shown.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showPoweredBy();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
