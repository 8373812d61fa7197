package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio516485$19 implements Runnable
{
	final Audio516485 outer;
	
	Audio516485$19(Audio516485 audio516485)
	{
		super();
		this.outer = audio516485;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG, the longer display time.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
