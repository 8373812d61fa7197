/*
 * Runnable that removes dialog 3 from the given Audio515856 and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio515856ErrorToastRunnable implements Runnable {
  final Audio515856 audio;

  Audio515856ErrorToastRunnable(Audio515856 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio,
                   R.string.unable_to_get_track_info,
                   Toast.LENGTH_LONG).show();
  }
}
