/*
 * Closes dialog 3, fills the activity's track fields from the AudioItem and the loaded TrackInfo,
 * pushes them with applyTrackInfo and then opens dialog 2.
 */
package com.mivorio.dev821064.app954568;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio516207 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(final Audio516207 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        activity.removeDialog(3);
        Audio516207.clearTrackInfo(activity);
        activity.trackTitle = item.title;
        // A null info still leads to the dialog, with artist, album and year blank instead of
        // null.
        if (null != info) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // Shoutcast is blank on both branches; only title and description come from the item.
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio516207.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        // Prepared after applyTrackInfo and just before showDialog, the reverse of the order in
        // TrackInfoFallbackRunnable.
        Audio516207.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
