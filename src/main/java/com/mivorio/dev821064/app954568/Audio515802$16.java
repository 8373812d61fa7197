/*
 * Listener that passes received track info to Audio515802.access$3300 along with the stored item;
 * on error codes -3 or -1 it keeps the message in the activity's lastBadHtml, and it ignores any
 * other code.
 */
package com.mivorio.dev821064.app954568;

final class Audio515802$16 implements TrackInfoLoader.DialogListener {
    final Audio515802 activity;
    final AudioItem item;

    Audio515802$16(Audio515802 paramAudio515802, AudioItem paramAudioItem) {
        activity = paramAudio515802;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 paramTrackInfo2) {
        Audio515802.access$3300(activity, item, paramTrackInfo2);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        if ((paramInt != -3) && (paramInt != -1))
            return;
        activity.lastBadHtml = paramString;
    }
}
