/*
 * Runnable that shows dialog 2 with only the stored AudioItem's title and description, and clears
 * the artist, album, year and shoutcast fields.
 */
package com.mivorio.dev821064.app954568;

final class Audio515894$18 implements Runnable {
  final Audio515894 outer;
  final AudioItem audioItem;
  Audio515894$18(final Audio515894 outer1, final AudioItem audioItem1) {
    outer = outer1;
    audioItem = audioItem1;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Audio515894.access$5300(outer);

    // Unlike the TrackInfo callback, access$5500 runs here before the fields are set and before
    // access$5100.
    Audio515894.access$5500(outer);

    outer.trackTitle = audioItem.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackYear = "";
    outer.trackShoutcast = "";
    outer.trackDescription = audioItem.description;

    Audio515894.access$5100(outer);

    outer.showingTrackInfo = true;

    outer.showDialog(2);
  }
}
