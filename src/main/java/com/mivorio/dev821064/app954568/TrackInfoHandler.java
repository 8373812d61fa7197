/*
 * Passes track info and the item on to the activity. On error codes -3 or -1, it keeps lastRead in
 * the activity; other codes are ignored.
 */
package com.mivorio.dev821064.app954568;

final class TrackInfoHandler implements DialogListener {
	final Audio516060 activity;
	final AudioItem item;
	TrackInfoHandler(final Audio516060 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo2 info2) {
		activity.doGetTrackInfo(item, info2);
		
	}
	@Override
	public final void onError(String lastRead, int error) {
		if (error == -3 || error == -1) {
		    activity.lastBadHtml = lastRead;
		}
	}
}
