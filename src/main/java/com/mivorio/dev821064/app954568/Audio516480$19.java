package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio516480$19 implements Runnable {
	final Audio516480 outer;

	Audio516480$19(Audio516480 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is removed and a toast is shown instead of dialog 2.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
