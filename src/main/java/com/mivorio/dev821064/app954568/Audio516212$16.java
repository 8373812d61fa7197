package com.mivorio.dev821064.app954568;

final class Audio516212$16 implements TrackInfoTask.Listener {
	
	final Audio516212 owner;
	final AudioItem item;	
	
	Audio516212$16( Audio516212 audio, AudioItem audioItem)
  {
      this.owner = audio;
      this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfoReady(TrackInfo2 result)
  {
      // Passes along the item this listener was created for, so the result matches the request.
      this.owner.gotDownloadedHtml(item, result);
  }
  
  @Override
  public final void onTrackInfoFailed()
  {
      // A failed fetch keeps the item's url on the owner, so it is not asked again, and ends in
      // the error toast.
      this.owner.lastBadHtml = item.url;
      this.owner.gotDownloadedHtml(item, null);
  }
}
