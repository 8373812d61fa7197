/*
 * Forwards a download result for item to showTrackInfo; on error code -3 or -1 it stores the
 * returned HTML in lastBadHtml, and it ignores other codes.
 */
package com.mivorio.dev821064.app954568;

/*package*/ final class Audio516170$16 implements Downloader.ResultListener {
  final Audio516170 outer;
  private final AudioItem item;

  /*package*/ Audio516170$16 (final Audio516170 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  public final void onResult (final DownloadResult result) {
    outer.showTrackInfo (item, result);
  }

  public final void onError (final String html, final int error) {
    if (error == -3 ||
        error == -1)
      outer.lastBadHtml = html;
  }
}
