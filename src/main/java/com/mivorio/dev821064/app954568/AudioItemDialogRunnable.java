/*
 * Runnable that fills the owner's track info from the item alone and leaves artist, album, year
 * and shoutcast empty. It drops both track info callbacks and dialog 3, then rebuilds the
 * description view and shows dialog 2.
 */
package com.mivorio.dev821064.app954568;

/**
 * On completion remove metadata dialog and show the item description.
 *
 */
final class AudioItemDialogRunnable implements Runnable {
	final Audio515971 owner;
	final AudioItem item;

	AudioItemDialogRunnable(Audio515971 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.removeTrackInfoCallback();
		owner.removeTrackInfoErrorCallback();
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.createDescriptionView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
