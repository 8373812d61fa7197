/*
 * Shows the track-info dialog for one item without loaded info: dialog 3 is removed, title and
 * description come from the item, the other fields are blanked, then dialog 2 is shown.
 */
package com.mivorio.dev821064.app954568;

final class Audio516068$18 implements Runnable {

    final Audio516068 outer;
    final AudioItem item;

    Audio516068$18(Audio516068 outer2, AudioItem audioItem) {
        this.outer = outer2;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;

        outer.fillTrackInfoViews();

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
