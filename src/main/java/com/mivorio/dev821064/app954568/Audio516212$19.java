package com.mivorio.dev821064.app954568;

import android.widget.Toast;

final class Audio516212$19 implements Runnable
{
  final Audio516212 owner;
  
  Audio516212$19(Audio516212 audio)
  {
      this.owner = audio;
  }
  
  @Override
  public final void run()
  {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
