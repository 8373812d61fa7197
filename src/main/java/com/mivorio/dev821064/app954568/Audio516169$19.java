package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio516169$19 implements Runnable {

    private final Audio516169 outer;

    Audio516169$19(final Audio516169 audio516169) {
        this.outer = audio516169;
    }

    @Override
    public final void run() {

        // Closes dialog 3 and reports failure with a long toast; no track fields change.
        outer.removeDialog(3);

        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
