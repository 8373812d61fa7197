/*
 * Shows dialog 2 for item without downloaded details: it removes dialog 3, clears old info and
 * prepares the dialog, then takes the title and description from item and sets the other fields to
 * empty strings.
 */
package com.mivorio.dev821064.app954568;

final class Audio516170$18 implements Runnable {
  final Audio516170 outer;
  private final AudioItem item;

  Audio516170$18 (final Audio516170 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  public final void run() {
    outer.removeDialog (3);
    outer.removeTrackInfo();
    outer.prepareTrackInfoDialog();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";

    outer.trackInfoDescription = item.description;

    outer.requestMetadata();
    outer.showingTrackInfo = true;
    outer.showDialog (2);
  }
}
