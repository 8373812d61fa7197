package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio516184$19 implements Runnable {

	final /* synthetic */ Audio516184 this$0;
	
	Audio516184$19(final Audio516184 audio) {
		this.this$0 = audio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed, and a long toast reports the failure instead of showing dialog 2.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
