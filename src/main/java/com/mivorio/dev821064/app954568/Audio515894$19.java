/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio515894$19 implements Runnable {
  final Audio515894 outer;
  Audio515894$19(final Audio515894 outer1) {
    outer = outer1;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1)
      .show();
  }
}
