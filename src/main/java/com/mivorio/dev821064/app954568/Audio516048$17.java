/*
 * Callback that, when track info arrives for one audio item, fills the owner's track-info fields
 * from it and from the item, then shows dialog 2.
 */
package com.mivorio.dev821064.app954568;

final class Audio516048$17 implements com.mivorio.dev821064.app954568.TrackInfoCallback {
	final Audio516048 this$0;
	final com.mivorio.dev821064.app954568.AudioItem val$audioItem;

	Audio516048$17(final Audio516048 this$0, final com.mivorio.dev821064.app954568.AudioItem val$audioItem) {
		this.this$0 = this$0;
		this.val$audioItem = val$audioItem;
	}

	@Override
	public final void onTrackInfo(final com.mivorio.dev821064.app954568.TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.stopTrackInfoTimer();
		this$0.trackInfoTitle = val$audioItem.title;
		// A null result still shows the dialog, with artist, album and year blank but title and
		// description taken from the audio item.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.getTrackInfoString();
		this$0.showingTrackInfo = true;
		// The timer is stopped before any field changes and started again only after all of them
		// are set.
		this$0.startTrackInfoTimer();
		this$0.showDialog(2);
	}
}
