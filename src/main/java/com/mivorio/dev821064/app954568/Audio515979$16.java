package com.mivorio.dev821064.app954568;

final class Audio515979$16
implements MetadataTask.ResultListener {
    final /* synthetic */ Audio515979 outer;
    final /* synthetic */ AudioItem item;

    Audio515979$16(Audio515979 audio515979, AudioItem audioItem) {
        this.outer = audio515979;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        // The download result is passed to the outer activity together with the item captured at
        // creation.
        Audio515979.access$3300(outer, this.item, downloadResult);
    }

    @Override
    public final void onStatus(String metadata, int result) {
        block3 : {
            block2 : {
                // Only result codes -3 and -1 store the metadata message; every other code is
                // ignored.
                if (result == -3) break block2;
                if (result != -1) break block3;
            }
            this.outer.metadataMessage = metadata;
        }
    }
}
