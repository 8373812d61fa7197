package com.mivorio.dev821064.app954568;

final class Audio516181$16
  implements MetadataTask.DialogListener
{
  final Audio516181 activity;
  final AudioItem item;

  Audio516181$16(Audio516181 paramAudio516181, AudioItem paramAudioItem)
  {
    this.activity = paramAudio516181;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(DownloadResult paramDownloadResult)
  {
    Audio516181.access$3300(this.activity, this.item, paramDownloadResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -1 and -3 keep the returned text in lastBadHtml. Other codes are ignored.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.activity.lastBadHtml = paramString;
  }
}
