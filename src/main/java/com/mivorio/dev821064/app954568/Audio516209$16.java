package com.mivorio.dev821064.app954568;

/**
 * This forwards a metadata result for the captured item to the parent's showTrackInfo.
 */
final class Audio516209$16
        implements TrackInfoTask.Listener {

    Audio516209$16( Audio516209 parent, AudioItem audioitem ) {
        this.this$0 = parent;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 downloadresult) {
        this$0.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onTrackInfoFailed() {
        // A failed fetch keeps the item's url on the parent, so it is not asked again, and ends in
        // the error toast.
        this$0.lastBadHtml = item.url;
        this$0.showTrackInfo(item, null);
    }

    final Audio516209 this$0;
    final AudioItem item;
}
