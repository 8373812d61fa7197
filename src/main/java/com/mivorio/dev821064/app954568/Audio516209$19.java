package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio516209$19
        implements Runnable {

    Audio516209$19( Audio516209 parent ) {
        this.this$0 = parent;
    }

    @Override
    public final void run() {
        // This dismisses dialog 3 and tells the user with a long toast that track info could not
        // be fetched.
        this$0.removeDialog(3);
        Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

    final Audio516209 this$0;
}
