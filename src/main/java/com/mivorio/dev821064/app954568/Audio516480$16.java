package com.mivorio.dev821064.app954568;

final class Audio516480$16 implements MetadataTask.ResultListener {
	final Audio516480 outer;
	final AudioItem item;

	Audio516480$16(Audio516480 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String message, int responseCode) {
		// Only response codes -3 and -1 keep the message. Other errors are dropped.
		if (responseCode == -3 || responseCode == -1) {
			outer.lastBadHtml = message;
		}
	}
}
