/*
 * Result listener for one AudioItem: it hands a result to Audio515850 together with the item, and
 * keeps the returned HTML in audio.lastBadHtml for error codes -3 and -1, ignoring all other
 * codes.
 */
package com.mivorio.dev821064.app954568;

final class Audio515850$16 implements MetadataTask.ResultListener {
	final Audio515850 audio;
	final AudioItem item;
	
	Audio515850$16(final Audio515850 context, AudioItem i) {
		audio = context;
		item = i;
	}
	
	@Override
    public final void onResult(DownloadResult result) {
		Audio515850.access$3300(audio, item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
        switch (errorCode) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	}

}
