package com.mivorio.dev821064.app954568;

final class Audio515856TrackInfoResultListener
  implements MetadataTask.ResultListener {
  final Audio515856 audio;
  final AudioItem item;

  Audio515856TrackInfoResultListener(Audio515856 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult result) {
    audio.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String html, int code) {
   // Only codes -3 and -1 keep the returned html in lastBadHtml; every other code is ignored.
   if(code != -3
      && code != -1) {
     return; }
    audio.lastBadHtml = html;
  }
}
