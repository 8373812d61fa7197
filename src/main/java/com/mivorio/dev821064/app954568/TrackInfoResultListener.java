/*
 * Passes a successful TrackInfo2 result, with its item, to the owner through access$3300; the
 * other callback records the returned html in lastBadHtml for certain error codes and otherwise
 * does nothing.
 */
package com.mivorio.dev821064.app954568;

final class TrackInfoResultListener implements MetadataFetchTask.DialogListener {
    final Audio516211 owner;
    final AudioItem item;

    TrackInfoResultListener(Audio516211 owner, AudioItem item) {
	this.owner = owner;
	this.item = item;
    }

    @Override
    public final void a(TrackInfo2 info) {
	Audio516211.access$3300(owner, item, info);
    }

    @Override
    public final void a(String html, int exCode) {
	// Only keep the response for error codes -3 and -1
	if (exCode == -3
		|| exCode == -1) {
	    owner.lastBadHtml = html;
	}
    }
}
