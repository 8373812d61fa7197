/*
 * Forwards a download's result, together with the AudioItem it was made for, to the owner's
 * handleDownloadResult, and keeps the response text as the owner's lastBadHtml when the code is -3
 * or -1.
 */
package com.mivorio.dev821064.app954568;

final class Audio515806$16 implements Downloader.ResultListener {
    private final Audio515806 owner;
    private final AudioItem item;

    Audio515806$16(Audio515806 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        this.owner.handleDownloadResult(this.item, downloadResult);
    }

    @Override
    public final void onResponse(String str, int i) {
        // Other codes leave lastBadHtml unchanged.
        if (i == -3 || i == -1) {
            this.owner.lastBadHtml = str;
        }
    }
}
