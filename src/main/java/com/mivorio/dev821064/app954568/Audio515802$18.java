/*
 * Runnable that shows dialog 2 without fetched details: it removes dialog 3, takes the title and
 * description from the item, blanks the other info fields and sets showingTrackInfo.
 */
package com.mivorio.dev821064.app954568;

final class Audio515802$18 implements Runnable {
    final Audio515802 activity;
    final AudioItem item;

    Audio515802$18(Audio515802 paramAudio515802, AudioItem paramAudioItem) {
        activity = paramAudio515802;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio515802.access$5300(activity);
        Audio515802.access$5500(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        Audio515802.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
