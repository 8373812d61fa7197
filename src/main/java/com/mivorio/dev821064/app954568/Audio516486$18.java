package com.mivorio.dev821064.app954568;

/**
 * Runnable that shows the info dialog with only the title and description of
 * the track.
 */
final class Audio516486$18 implements Runnable {
	final Audio516486 owner;
	final AudioItem item;

	Audio516486$18(final Audio516486 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio516486.access$5300(owner);
		Audio516486.access$5500(owner);
		owner.infoTitle = item.title;
		// Blanked so values from an earlier track never appear beside this one.
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		Audio516486.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
