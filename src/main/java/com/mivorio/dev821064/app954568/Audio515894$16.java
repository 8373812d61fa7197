/*
 * Listener that passes a fetched TrackInfo2, together with its stored AudioItem, to
 * Audio515894.access$3300 on the outer object.
 */
package com.mivorio.dev821064.app954568;

final class Audio515894$16 implements MetadataFetchTask.DialogListener {
  final Audio515894 outer;
  final AudioItem audioItem;
  Audio515894$16(final Audio515894 outer1, final AudioItem audioItem1) {
    outer = outer1;
    audioItem = audioItem1;
  }

  @Override
  public final void onResult(final TrackInfo2 trackInfo) {
    Audio515894.access$3300(outer, audioItem, trackInfo);
  }

  @Override
  public final void onError(final String errorMsg, final int errorCode) {
    // Only codes -3 and -1 keep the message; other errors are dropped.
    if (errorCode == -3 || errorCode == -1) {
      outer.lastBadHtml = errorMsg;

    }
  }
}
