package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio516324$19 implements Runnable {

	Audio516324$19(Audio516324 this$0) {
		this.outer = this$0;
	}
	
	final Audio516324 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
