/*
 * Fills the owner's track-info fields with the item's own title and description and blanks the
 * artist, album, year and shoutcast text. It then builds the text, marks track info as showing and
 * shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev821064.app954568;

final class ShowTrackInfoRunnable implements Runnable {
	ShowTrackInfoRunnable(final Audio516045 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The clear and refresh run before the new values are set, so the refresh sees the cleared
		// state.
		Audio516045.clearTrackInfoState(owner);
		Audio516045.refreshTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio516045.fillTrackInfoText(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio516045 owner;
	final AudioItem item;
}
