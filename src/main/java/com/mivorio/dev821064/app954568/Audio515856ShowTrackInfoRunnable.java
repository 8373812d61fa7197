/*
 * Runnable that replaces dialog 3 with dialog 2 showing only the item's own title and description,
 * with artist, album, year and shoutcast blanked. Unlike Audio515856TrackInfoCallback, it prepares
 * the dialog before filling the fields and updating the views.
 */
package com.mivorio.dev821064.app954568;

final class Audio515856ShowTrackInfoRunnable implements Runnable {
  final Audio515856 audio;
  final AudioItem item;

  Audio515856ShowTrackInfoRunnable(Audio515856 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    com.mivorio.dev821064.app954568.Audio515856.resetTrackInfo(audio);
    com.mivorio.dev821064.app954568.Audio515856.prepareTrackInfoDialog(audio);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    com.mivorio.dev821064.app954568.Audio515856.updateTrackInfoViews(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
