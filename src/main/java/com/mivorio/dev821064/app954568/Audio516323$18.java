/*
 * Fallback that shows the track-info dialog for the held AudioItem with only its title and
 * description, leaving artist, album, year and shoutcast blank.
 */
package com.mivorio.dev821064.app954568;

final class Audio516323$18 implements Runnable {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ com.mivorio.dev821064.app954568.Audio516323 this$0;

    Audio516323$18(final com.mivorio.dev821064.app954568.Audio516323 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // Here the get menu closes before the fields are filled; dialog 2 still opens only after
        // updateTrackInfoFullText.
        this.this$0.closeGetMenu();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoFullText();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
