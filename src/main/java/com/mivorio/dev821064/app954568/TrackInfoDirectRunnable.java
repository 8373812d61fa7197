/*
 * Shows track info taken straight from an audio item, with no lookup. It resets the activity's
 * fields, sets only the title and description, blanks the other fields and refreshes the views.
 * Then it removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev821064.app954568;

final class TrackInfoDirectRunnable implements Runnable {

    final Audio516061 activity;

    final AudioItem item;

    TrackInfoDirectRunnable(Audio516061 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoFields();
        this.activity.setTrackInfoVisible();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
