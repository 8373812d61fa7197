/*
 * Runnable bound to one Audio515972 and one AudioItem. It opens dialog 2 with only the item's
 * title and description, leaving artist, album, year and shoutcast empty. Unlike the
 * TrackInfoCallback, it calls displayTrackInfoText before setting these fields.
 */
package com.mivorio.dev821064.app954568;

final class Audio515972$18 implements Runnable {
    final com.mivorio.dev821064.app954568.Audio515972 this$0;
    final AudioItem val$item;

    Audio515972$18(com.mivorio.dev821064.app954568.Audio515972 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;        
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.stopTrackInfoThread();
        this$0.displayTrackInfoText();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.setTrackInfoDescriptionText();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
