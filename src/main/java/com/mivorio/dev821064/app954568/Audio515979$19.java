package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio515979$19
implements Runnable {
    final /* synthetic */ Audio515979 outer;

    Audio515979$19(Audio515979 audio515979) {
        this.outer = audio515979;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed and a long toast is shown; a duration of 1 is Toast.LENGTH_LONG.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
