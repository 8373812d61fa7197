/*
 * Closes dialog 3 and tells the user that the track info could not be fetched.
 */
package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio516049$19
	implements java.lang.Runnable
{

	Audio516049$19(Audio516049 audio516049)
	{
		this.this$0=audio516049;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio516049 this$0;
}
