/*
 * Passes a resolved download result for the AudioItem it holds to the owning Audio516323's
 * showLink, and on confirmation code -3 or -1 stores the given text in the owner's lastBadHtml.
 */
package com.mivorio.dev821064.app954568;

final class Audio516323$16 implements LinkResolver.ResultListener {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ com.mivorio.dev821064.app954568.Audio516323 this$0;

    Audio516323$16(final com.mivorio.dev821064.app954568.Audio516323 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.item = val$item;
    }

    @Override
    public final void onItemReady(final DownloadResult downloadResult) {
        this.this$0.showLink(this.item, downloadResult);
    }

    @Override
    public final void onInputConfirmed(final String lastBadHtml, final int n) {
        // Any other code leaves lastBadHtml as it was.
        switch (n) {
            case -3:
            case -1: {
                this.this$0.lastBadHtml = lastBadHtml;
                break;
            }
            default: {
                break;
            }
        }
    }
}
