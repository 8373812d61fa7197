package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio516181$19
  implements Runnable
{
  final Audio516181 activity;

  Audio516181$19(Audio516181 paramAudio516181)
  {
    this.activity = paramAudio516181;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is closed first, so only the message remains.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
