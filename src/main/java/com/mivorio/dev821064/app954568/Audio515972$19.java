/*
 * Runnable that removes dialog 3 from its Audio515972 and shows a long toast saying the track info
 * could not be fetched, with the activity as context.
 */
package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio515972$19 implements Runnable {
    final com.mivorio.dev821064.app954568.Audio515972 this$0;

    Audio515972$19(com.mivorio.dev821064.app954568.Audio515972 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
