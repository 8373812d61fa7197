/*
 * Shows dialog 2 for an item without metadata. Only the title and description come from the item,
 * and artist, album, year and shoutcast are blanked; dialog 3 and any loader are removed first.
 */
package com.mivorio.dev821064.app954568;

final class ShowTrackDialogTask implements Runnable {
	final Audio516060 activity;
	final AudioItem item;
	ShowTrackDialogTask(final Audio516060 activity,
            final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.removeTrackInfoLoaderIfExists();
		activity.initTrackInfoDialog();
	    activity.trackInfoTitle = item.title;
	    activity.trackInfoArtist = "";
	    activity.trackInfoAlbum = "";
	    activity.trackInfoYear = "";
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    activity.createTrackInfoDialogIfNeeded();
	    activity.showingTrackInfo = true;
	    activity.showDialog(2);
	}
}
