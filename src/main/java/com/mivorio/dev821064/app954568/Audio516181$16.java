package com.mivorio.dev821064.app954568;

final class Audio516181$16
  implements TrackInfoTask.Listener
{
  final Audio516181 activity;
  final AudioItem item;

  Audio516181$16(Audio516181 paramAudio516181, AudioItem paramAudioItem)
  {
    this.activity = paramAudio516181;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoReady(TrackInfo2 paramDownloadResult)
  {
    Audio516181.access$3300(this.activity, this.item, paramDownloadResult);
  }

  @Override
  public final void onTrackInfoFailed()
  {
    // A failed fetch keeps the item's url in lastBadHtml, so it is not asked again, and ends in
    // the error toast.
    this.activity.lastBadHtml = this.item.url;
    Audio516181.access$3300(this.activity, this.item, null);
  }
}
