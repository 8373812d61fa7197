/*
 * Callback for one AudioItem that closes dialog 3, fills the track-info fields of Audio516325 and
 * opens dialog 2.
 */
package com.mivorio.dev821064.app954568;

final class Audio516325$17 implements TrackInfoCallback {
    final Audio516325 outer;
    final AudioItem item;

    Audio516325$17(Audio516325 audio, AudioItem ai) {
        outer = audio;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        outer.removeDialog(3);
        Audio516325.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank; the title and
        // description always come from the item.
        if (ti != null) {
            outer.trackInfoArtist = ti.artist;
            outer.trackInfoAlbum = ti.album;
            outer.trackInfoYear = ti.year;
        } else {
            outer.trackInfoArtist = ""; //$NON-NLS-1$
            outer.trackInfoAlbum = ""; //$NON-NLS-1$
            outer.trackInfoYear = ""; //$NON-NLS-1$
        }
        outer.trackInfoShoutcast = ""; //$NON-NLS-1$
        outer.trackInfoDescription = item.description;
        Audio516325.access$5100(outer);
        // Set before showDialog(2), so the flag is already true when the dialog opens.
        outer.showingTrackInfo = true;
        Audio516325.access$5500(outer);
        outer.showDialog(2);
    }
}
