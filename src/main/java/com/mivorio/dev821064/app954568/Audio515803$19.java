/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio515803$19 implements Runnable {
final Audio515803 outer;
Audio515803$19(Audio515803 audio) {
	this.outer = audio;
}

@Override
public final void run() {
	outer.removeDialog(3);
	Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
}
}
