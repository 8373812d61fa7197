/*
 * Shows dialog 2 for an AudioItem without looked-up details: it closes dialog 3, takes the title
 * and description from the item, blanks the artist, album, year and shoutcast fields, and marks
 * track info as showing.
 */
package com.mivorio.dev821064.app954568;

final class Audio516325$18 implements Runnable {
    final Audio516325 outer;
    final AudioItem item;

    Audio516325$18(Audio516325 audio, AudioItem ai) {
        outer = audio;
        item = ai;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio516325.access$5300(outer);

        // Here access$5500 runs before the fields are filled, unlike in the TrackInfoCallback
        // path.
        Audio516325.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = ""; //$NON-NLS-1$
        outer.trackInfoAlbum = ""; //$NON-NLS-1$
        outer.trackInfoYear = ""; //$NON-NLS-1$
        outer.trackInfoShoutcast = ""; //$NON-NLS-1$

        outer.trackInfoDescription = item.description;
        Audio516325.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
