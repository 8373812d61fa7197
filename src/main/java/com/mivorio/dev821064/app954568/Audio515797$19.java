package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio515797$19 implements Runnable
{
	final Audio515797 this$0;

	@Override
	public void run()
	{
		// Dismisses dialog 3 before telling the user track info failed.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio515797$19(Audio515797 audio)
	{
		this.this$0 = audio;
	}
}
