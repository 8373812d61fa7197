/*
 * Receives the outcome of a downloader dialog: a result is passed to the outer showTrackInfo for
 * the item, and error codes -1 or -3 store the returned text in lastBadHtml; other codes are
 * ignored.
 */
package com.mivorio.dev821064.app954568;

import com.mivorio.dev821064.app954568.Downloader.DialogListener;

final class Audio515803$16 implements DialogListener {
final Audio515803 outer;
final AudioItem item;
Audio515803$16(Audio515803 audio, AudioItem item) {
	this.outer = audio;
	this.item = item;
}

@Override
public final void onResult(DownloadResult result) {
	outer.showTrackInfo(this.item, result);
}

@Override
public final void onError(String result, int number) {
	switch (number) {
	case -1:
	case -3:
		outer.lastBadHtml = result;
		break;
	default:
	}

}
}
