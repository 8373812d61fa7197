package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio515975$19
implements Runnable {
    final Audio515975 owner;

    Audio515975$19(Audio515975 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
