package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio516053$19 implements Runnable {
    final Audio516053 outer;

    Audio516053$19(Audio516053 a_516053) {
        this.outer = a_516053;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
