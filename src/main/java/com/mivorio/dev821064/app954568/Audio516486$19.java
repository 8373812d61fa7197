package com.mivorio.dev821064.app954568;

import android.widget.Toast;

/**
 * Runnable that pops up a toast saying that the track info could not be
 * retrieved.
 */
final class Audio516486$19 implements Runnable {
	final Audio516486 owner;

	Audio516486$19(final Audio516486 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed here too, just as on the paths that show the info dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
