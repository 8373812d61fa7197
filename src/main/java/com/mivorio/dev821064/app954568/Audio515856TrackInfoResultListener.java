package com.mivorio.dev821064.app954568;

final class Audio515856TrackInfoResultListener
  implements TrackInfoTask.Listener {
  final Audio515856 audio;
  final AudioItem item;

  Audio515856TrackInfoResultListener(Audio515856 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReady(TrackInfo2 result) {
    audio.showTrackInfo(item, result);
  }

  @Override
  public final void onTrackInfoFailed() {
   // A failed fetch keeps the item's url in lastBadHtml, so it is not asked again, and ends in
   // the error toast.
    audio.lastBadHtml = item.url;
    audio.showTrackInfo(item, null);
  }
}
