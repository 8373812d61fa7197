/*
 * Replaces dialog 3 with dialog 2, filled only from the AudioItem's own title and description,
 * with artist, album, year and shoutcast set blank.
 */
package com.mivorio.dev821064.app954568;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio516207 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(final Audio516207 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio516207.clearTrackInfo(activity);
        // Here the dialog is prepared before the fields are filled, whereas
        // TrackInfoLoadedCallback prepares it after applyTrackInfo.
        Audio516207.prepareTrackInfoDialog(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio516207.applyTrackInfo(activity);
        // Set before showDialog so the flag is already true when dialog 2 appears.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
