/*
 * Fills the activity's track-info fields when track info arrives and shows dialog 2 after removing
 * dialog 3; title and description come from the item, while artist, album and year come from the
 * result or are set empty when it is null.
 */
package com.mivorio.dev821064.app954568;

final class Audio516479$17 implements TrackInfoListener
{
    final Audio516479 audio;
    final AudioItem item;

    Audio516479$17(Audio516479 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        this.audio.removeDialog(3);
        Audio516479.clearTrackInfo(this.audio);
        this.audio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        // Text is rebuilt only after every field is set, and showingTrackInfo is raised before the
        // dialog is prepared and shown.
        Audio516479.refreshTrackInfoText(this.audio);
        this.audio.showingTrackInfo = true;
        Audio516479.prepareTrackInfoDialog(this.audio);
        this.audio.showDialog(2);
    }
}
