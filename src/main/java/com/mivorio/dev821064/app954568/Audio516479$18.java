/*
 * Shows dialog 2 in place of dialog 3 with only the item's title and description; unlike
 * Audio516479$17, prepareTrackInfoDialog runs before the fields are set, and artist, album, year
 * and shoutcast are left empty.
 */
package com.mivorio.dev821064.app954568;

final class Audio516479$18 implements Runnable
{
    final Audio516479 audio;
    final AudioItem item;

    Audio516479$18(Audio516479 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Audio516479.clearTrackInfo(this.audio);
        Audio516479.prepareTrackInfoDialog(this.audio);
        this.audio.trackInfoTitle = item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        Audio516479.refreshTrackInfoText(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
