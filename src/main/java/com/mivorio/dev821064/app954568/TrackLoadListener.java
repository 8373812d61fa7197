package com.mivorio.dev821064.app954568;

/**
 * Forwards fetched track info to the owner. On failure, only categories -3 and -1 keep the html in
 * owner.lastBadHtml; every other category is dropped.
 */
final class TrackLoadListener implements TrackInfoFetcher.DialogListener {
    final Audio515800 owner;
    final AudioItem item;

    TrackLoadListener(Audio515800 a, AudioItem r) {
        owner = a;
        item = r;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 ti) {
        owner.onTrackInfoLoaded(item, ti);
    }

    @Override
    public final void onFailure(String html, int category) {
        switch (category) {
            case -3:
                owner.lastBadHtml = html;
                return;
            case -1:
                owner.lastBadHtml = html;
                return;
            case -2:
            default:
                return;
        }
    }
}
