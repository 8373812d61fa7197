package com.mivorio.dev821064.app954568;

final class Audio516181$17
  implements TrackInfoTask.Listener
{
  final Audio516181 activity;
  final AudioItem item;

  Audio516181$17(Audio516181 paramAudio516181, AudioItem paramAudioItem)
  {
    this.activity = paramAudio516181;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoReady(TrackInfo2 paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audio516181.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // Artist, album and year are blanked when no info came back, so values from an earlier item
    // never show.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio516181.access$5100(this.activity);
    // trackInfoReady is set before dialog 2 is shown.
    this.activity.trackInfoReady = true;
    Audio516181.access$5500(this.activity);
    this.activity.showDialog(2);
  }

  // A failed read shows the item's own data.
  @Override
  public final void onTrackInfoFailed()
  {
    onTrackInfoReady(null);
  }
}
