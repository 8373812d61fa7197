package com.mivorio.dev821064.app954568;

final class Audio516053$16 implements MetadataFetchTask.DialogListener {
    final Audio516053 outer;
    final AudioItem item;

    Audio516053$16(Audio516053 a_516053, AudioItem arg2) {
        this.outer = a_516053;
        this.item = arg2;
    }

    @Override // com.mivorio.dev821064.app954568.MetadataFetchTask$DialogListener
    public final void onTrackInfoReady(TrackInfo2 arg3) {
        Audio516053.access$3300(this.outer, this.item, arg3);
    }

    @Override // com.mivorio.dev821064.app954568.MetadataFetchTask$DialogListener
    public final void onFailure(String arg2, int response) {
        // Only responses -3 and -1 keep the returned text in lastBadHtml. The fall-through into
        // the empty default does nothing, and other codes are ignored.
        switch(response) {
            case -3: 
            case -1: {
                this.outer.lastBadHtml = arg2;
            }
            default: {
            }
        }
    }
}
