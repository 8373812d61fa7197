/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched; the 1 is the value of
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio516068$19 implements Runnable {

    final Audio516068 outer;

    Audio516068$19(Audio516068 outer2) {
        this.outer = outer2;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
