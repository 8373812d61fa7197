package com.mivorio.dev821064.app954568;

final class Audio516184$16 implements Downloader.ResultListener {

	final /* synthetic */ Audio516184 this$0;
	
	final /* synthetic */ AudioItem item;
	
	Audio516184$16(final Audio516184 audio, final AudioItem item) {
		this.this$0 = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(final DownloadResult result) {
		// The result is passed on through access$3300 together with the item this listener was
		// created for.
		Audio516184.access$3300(this.this$0, this.item, result);
	}
	
	@Override
	public final void onDownloadError(final String data, final int statusCode) {
		// The error data is kept in lastBadHtml only for status codes -3 and -1. Other errors are
		// ignored here.
		if (statusCode == -3 || statusCode == -1) {
			this.this$0.lastBadHtml = data;
		}
	}
}
