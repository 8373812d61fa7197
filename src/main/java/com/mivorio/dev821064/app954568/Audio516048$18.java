/*
 * Runnable that shows dialog 2 for one audio item with only its title and description, clearing
 * artist, album, year and shoutcast.
 */
package com.mivorio.dev821064.app954568;

final class Audio516048$18 implements Runnable {
	final Audio516048 this$0;
	final com.mivorio.dev821064.app954568.AudioItem val$audioItem;

	Audio516048$18(final Audio516048 this$0, final com.mivorio.dev821064.app954568.AudioItem val$audioItem) {
		this.this$0 = this$0;
		this.val$audioItem = val$audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.stopTrackInfoTimer();
		// Here the timer restarts before the fields are set; either way it ends up running when
		// the dialog appears.
		this$0.startTrackInfoTimer();
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.getTrackInfoString();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
