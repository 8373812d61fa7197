package com.mivorio.dev821064.app954568;

/**
 * Passes a metadata download result for a track on to the activity and keeps
 * the error message for error codes -3 and -1.
 */
final class Audio516486$16 implements MetadataTask.ResultListener {
	final Audio516486 owner;
	final AudioItem item;

	Audio516486$16(final Audio516486 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final DownloadResult result) {
		// A successful result is handed to the owner together with the track it belongs to.
		Audio516486.access$3300(owner, item, result);
	}

	@Override
	public final void onError(final String errorMessage, final int errorCode) {
		// Other error codes are dropped and leave metadataError as it was.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		owner.metadataError = errorMessage;
	}
}
