package com.mivorio.dev821064.app954568;

final class Audio516209$17
        implements TrackInfoTask.Listener {

    Audio516209$17( Audio516209 parent, AudioItem audioitem ) {
        this.this$0 = parent;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackinfo) {
        this$0.removeDialog(3);
        this$0.cancelTrackInfoLoading();
        this$0.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so values from an earlier track are not
        // shown. The shoutcast field is always cleared.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // Views are refreshed and the flag is set before the dialog is prepared and shown.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    // A failed read shows the item's own data.
    @Override
    public final void onTrackInfoFailed() {
        onTrackInfoReady(null);
    }

    final Audio516209 this$0;
    final AudioItem item;
}
