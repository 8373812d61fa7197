/*
 * Receives the result of a metadata task for one AudioItem and passes a successful result to
 * Audio516045.applyMetadataResult. On error it keeps the returned HTML on the owner only for
 * response codes -3 and -1 and ignores every other code.
 */
package com.mivorio.dev821064.app954568;

final class MetadataResultListener implements
		MetadataTask.ResultListener {
	MetadataResultListener(final Audio516045 owner,
			final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(final DownloadResult result) {
			Audio516045.applyMetadataResult(owner,
					audioItem, result);
	}

	@Override
	public final void onError(final String html, final int responseCode) {
		switch (responseCode) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
		}
	}

	final Audio516045 owner;
	final AudioItem audioItem;
}
