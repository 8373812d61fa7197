/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be retrieved.
 */
package com.mivorio.dev821064.app954568;

import android.widget.Toast;

/*package*/ final class Audio516170$19 implements Runnable {
  final Audio516170 outer;

  /*package*/ Audio516170$19 (final Audio516170 outer) {
    this.outer = outer;
  }
  @Override
  public final void run() {
    outer.removeDialog (3);
    Toast.makeText (outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
