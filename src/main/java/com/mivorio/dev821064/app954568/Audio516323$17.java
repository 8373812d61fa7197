/*
 * Fills the owning Audio516323's track-info fields for one AudioItem once its track info has
 * loaded, rebuilds the full text and shows dialog 2, after removing dialog 3 and closing the get
 * menu.
 */
package com.mivorio.dev821064.app954568;

final class Audio516323$17 implements TrackInfoCallback {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ com.mivorio.dev821064.app954568.Audio516323 this$0;

    Audio516323$17(final com.mivorio.dev821064.app954568.Audio516323 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        // Fields are reset before being refilled, so values from an earlier item never carry over
        // to this one.
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is blank on both paths.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoFullText();
        this.this$0.showingTrackInfo = true;
        this.this$0.closeGetMenu();
        this.this$0.showDialog(2);
    }
}
