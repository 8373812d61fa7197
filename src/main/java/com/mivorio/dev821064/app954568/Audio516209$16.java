package com.mivorio.dev821064.app954568;

/**
 * This forwards a metadata result for the captured item to the parent's showTrackInfo.
 */
final class Audio516209$16
        implements MetadataTask.ResultListener {

    Audio516209$16( Audio516209 parent, AudioItem audioitem ) {
        this.this$0 = parent;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        this$0.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned html on the parent. Every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this$0.lastBadHtml = html;
            default:
                break;
        }
    }

    final Audio516209 this$0;
    final AudioItem item;
}
