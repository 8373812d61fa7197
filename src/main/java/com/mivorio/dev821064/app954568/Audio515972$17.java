/*
 * Callback bound to one Audio515972 and one AudioItem. When track info arrives it removes dialog
 * 3, stops the track-info thread and fills the owner's track-info fields. It takes the title and
 * description from the item and the artist, album and year from the TrackInfo, then shows dialog
 * 2.
 */
package com.mivorio.dev821064.app954568;

final class Audio515972$17 implements TrackInfoCallback {
    final com.mivorio.dev821064.app954568.Audio515972 this$0;
    final AudioItem val$item;

    Audio515972$17(com.mivorio.dev821064.app954568.Audio515972 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;        
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.stopTrackInfoThread();
        this$0.trackInfoTitle = val$item.title;
        // A null TrackInfo still opens dialog 2, with empty artist, album and year.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.setTrackInfoDescriptionText();
        this$0.showingTrackInfo = true;
        this$0.displayTrackInfoText();
        this$0.showDialog(2);
    }
}
