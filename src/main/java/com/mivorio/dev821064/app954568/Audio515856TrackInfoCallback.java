/*
 * TrackInfoTask listener for one AudioItem that writes its results into the track info fields of
 * the given Audio515856 and sets showingTrackInfo. onTrackInfoFailed reuses onTrackInfoReady with
 * null, so both outcomes end with dialog 2 shown.
 */
package com.mivorio.dev821064.app954568;

/**
 * Fills the track info fields from the tags read, then replaces dialog 3 with dialog 2.
 */
final class Audio515856TrackInfoCallback
  implements TrackInfoTask.Listener {
  final Audio515856 audio;
  final AudioItem item;

  Audio515856TrackInfoCallback(Audio515856 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReady(TrackInfo2 trackInfo) {
    audio.removeDialog(3);
    com.mivorio.dev821064.app954568.Audio515856.resetTrackInfo(audio);
    audio.trackInfoTitle = item.title;
    // A null trackInfo, as passed by onTrackInfoFailed, leaves artist, album and year empty; title
    // and description always come from the item.
    if(trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = ""; }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    com.mivorio.dev821064.app954568.Audio515856.updateTrackInfoViews(audio);
    audio.showingTrackInfo = true;
    // Here the dialog is prepared after the views are updated and just before dialog 2 is shown.
    com.mivorio.dev821064.app954568.Audio515856.prepareTrackInfoDialog(audio);
    audio.showDialog(2);
  }

  // A failed read shows the item's own data.
  @Override
  public final void onTrackInfoFailed() {
    onTrackInfoReady(null);
  }
}
