/*
 * Forwards a metadata result for one AudioItem to Audio516049.access$3300; errors with code -3 or
 * -1 keep their text in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev821064.app954568;

final class Audio516049$16 implements MetadataTask.ResultListener {
final Audio516049 this$0;
	final AudioItem item;

	Audio516049$16(Audio516049 audio516049, AudioItem audioitem) {
		this.this$0=audio516049;item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult downloadresult) {
		Audio516049.access$3300(this$0, item, downloadresult);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1)
				this$0.lastBadHtml = s;
	}
}
