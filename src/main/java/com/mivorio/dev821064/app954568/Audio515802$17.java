package com.mivorio.dev821064.app954568;

/**
 * Callback that fills the activity's info fields from the stored item and the received TrackInfo,
 * removes dialog 3, sets showingTrackInfo and shows dialog 2.
 */
final class Audio515802$17 implements TrackInfoCallback {
    final Audio515802 activity;
    final AudioItem item;

    Audio515802$17(Audio515802 paramAudio515802, AudioItem paramAudioItem) {
        activity = paramAudio515802;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        activity.removeDialog(3);
        Audio515802.access$5300(activity);
        activity.infoTitle = item.title;
        // A null TrackInfo still leads to dialog 2, with artist, album and year blank and only the
        // item's title and description filled.
        if (paramTrackInfo != null) {
            activity.infoArtist = paramTrackInfo.artist;
            activity.infoAlbum = paramTrackInfo.album;
            activity.infoYear = paramTrackInfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        Audio515802.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio515802.access$5500(activity);
        activity.showDialog(2);
    }
}
