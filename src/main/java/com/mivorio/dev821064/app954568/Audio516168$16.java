/*
 * Forwards a metadata task's outcome for one AudioItem back to the Audio516168 screen. A result
 * goes to its static showTrackInfo together with the screen and item, and an error may keep the
 * returned html.
 */
package com.mivorio.dev821064.app954568;

    final class Audio516168$16 implements MetadataTask.ResultListener {
        final Audio516168 outer;
        final AudioItem item;

        Audio516168$16(Audio516168 audio, AudioItem item) {
            this.outer = audio;
            this.item = item;
        }

        /* (non-Javadoc)
         * @see com.mivorio.dev821064.app954568.MetadataTask.ResultListener#onResult(com.mivorio.dev821064.app954568.DownloadResult)
         */
        @Override
        public final void onResult(DownloadResult downloadResult) {
            Audio516168.showTrackInfo(outer, item, downloadResult);
        }

        /* (non-Javadoc)
         * @see com.mivorio.dev821064.app954568.MetadataTask.ResultListener#onError(java.lang.String, int)
         */
        @Override
        public final void onError(String html, int errorCode) {
            // Only codes -3 and -1 store the html in lastBadHtml; any other code is ignored.
            if(errorCode == -3 || errorCode == -1) {
                outer.lastBadHtml = html;
            }
        }
    }
