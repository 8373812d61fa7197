/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio516323$19 implements Runnable {
    final /* synthetic */ com.mivorio.dev821064.app954568.Audio516323 this$0;

    Audio516323$19(final com.mivorio.dev821064.app954568.Audio516323 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
