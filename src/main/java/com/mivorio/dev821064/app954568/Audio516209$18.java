package com.mivorio.dev821064.app954568;

final class Audio516209$18
        implements Runnable {

    Audio516209$18( Audio516209 parent, AudioItem audioitem ) {
        this.this$0 = parent;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.cancelTrackInfoLoading();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio516209 this$0;
    final AudioItem item;
}
