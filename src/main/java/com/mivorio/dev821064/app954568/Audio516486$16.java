package com.mivorio.dev821064.app954568;

/**
 * Passes a metadata download result for a track on to the activity and keeps
 * the track's url when the download fails.
 */
final class Audio516486$16 implements TrackInfoTask.Listener {
	final Audio516486 owner;
	final AudioItem item;

	Audio516486$16(final Audio516486 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(final TrackInfo2 result) {
		// A successful result is handed to the owner together with the track it belongs to.
		Audio516486.access$3300(owner, item, result);
	}

	@Override
	public final void onTrackInfoFailed() {
		// The failed url is not asked again, and the failure ends in the error toast.
		owner.metadataError = item.url;
		Audio516486.access$3300(owner, item, null);
	}
}
