package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio516058$19 implements Runnable
{
	final Audio516058 outer;
	
	Audio516058$19(final Audio516058 audio516058)
	{
		outer = audio516058;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is closed first, then a long toast reports the failure.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
