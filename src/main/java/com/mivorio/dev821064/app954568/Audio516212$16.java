package com.mivorio.dev821064.app954568;

final class Audio516212$16 implements MetadataTask.ResultListener {
	
	final Audio516212 owner;
	final AudioItem item;	
	
	Audio516212$16( Audio516212 audio, AudioItem audioItem)
  {
      this.owner = audio;
      this.item = audioItem;
  }
  
  @Override
  public final void onDownloaded(DownloadResult result)
  {
      // Passes along the item this listener was created for, so the result matches the request.
      this.owner.gotDownloadedHtml(item, result);
  }
  
  @Override
  public final void onError(String html, int code)
  {
      // Only these two codes keep the html on the owner. Other errors are dropped.
      if (code == -3 || (code == -1))
              this.owner.lastBadHtml = html;
  }
}
