package com.mivorio.dev821064.app954568;

final class Audio516181$18
  implements Runnable
{
  final Audio516181 activity;
  final AudioItem item;

  Audio516181$18(Audio516181 paramAudio516181, AudioItem paramAudioItem)
  {
    this.activity = paramAudio516181;
    this.item = paramAudioItem;
  }

  /**
   * Fills the track info from the item alone and blanks every field a lookup would supply, then
   * shows dialog 2.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio516181.access$5300(this.activity);
    Audio516181.access$5500(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio516181.access$5100(this.activity);
    this.activity.trackInfoReady = true;
    this.activity.showDialog(2);
  }
}
