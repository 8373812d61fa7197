/*
 * Metadata-task callback for one item: a result is shown as that item's track info on the outer
 * object, and on error the bad HTML is kept only for codes -3 and -1.
 */
package com.mivorio.dev821064.app954568;

final class Audio516068$16 implements MetadataTask.ResultListener {

    final Audio516068 outer;
    final AudioItem item;

    Audio516068$16(Audio516068 outer2, AudioItem audioItem) {
        this.outer = outer2;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastBadHtml = badHtml;
        }
    }
}
