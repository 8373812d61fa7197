/*
 * Fills the outer object's track-info fields for one item and shows dialog 2 after removing dialog
 * 3. Title and description come from the item; artist, album and year come from the loaded info,
 * or are blank when it is null, and the shoutcast field is always blank.
 */
package com.mivorio.dev821064.app954568;

final class Audio516068$17 implements TrackInfoListener {

    final Audio516068 outer;
    final AudioItem item;

    Audio516068$17(Audio516068 outer2, AudioItem audioItem) {
        this.outer = outer2;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;

        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.fillTrackInfoViews();

        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
