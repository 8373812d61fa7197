/*
 * Shows received track info for item: it removes dialog 3, clears old info, and takes the title
 * and description from item and the artist, album and year from trackInfo, or leaves them blank
 * when trackInfo is null, then requests metadata and shows dialog 2.
 */
package com.mivorio.dev821064.app954568;

final class Audio516170$17 implements TrackInfoListener {
  final Audio516170 outer;
  final AudioItem item;

  Audio516170$17(final Audio516170 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    outer.removeDialog(3);
    outer.removeTrackInfo();
    outer.trackInfoTitle = item.title;
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.requestMetadata();
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }
}
