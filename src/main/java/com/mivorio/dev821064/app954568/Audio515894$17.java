/*
 * Callback that fills the outer object's track fields from the stored AudioItem and a received
 * TrackInfo, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev821064.app954568;

final class Audio515894$17 implements TrackInfoCallback {
  final Audio515894 outer;
  final AudioItem audioItem;
  Audio515894$17(final Audio515894 outer1, final AudioItem audioItem1) {
    outer = outer1;
    audioItem = audioItem1;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    outer.removeDialog(3);
    Audio515894.access$5300(outer);
    outer.trackTitle = audioItem.title;
    if (trackInfo != null) {
      outer.trackArtist = trackInfo.artist;
      outer.trackAlbum = trackInfo.album;
      outer.trackYear = trackInfo.year;
    }
    else {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
    }
    outer.trackShoutcast = "";
    outer.trackDescription = audioItem.description;

    Audio515894.access$5100(outer);

    outer.showingTrackInfo = true;

    Audio515894.access$5500(outer);

    outer.showDialog(2);
  }
}
