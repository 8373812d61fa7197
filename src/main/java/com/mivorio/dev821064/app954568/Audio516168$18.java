/*
 * Opens the track information dialog for one AudioItem without any looked-up details. It removes
 * the progress dialog, keeps the item's title and description, and blanks artist, album, year and
 * shoutcast. It calls access$5500 before filling the fields, whereas Audio516168$17 calls it after
 * access$5100.
 */
package com.mivorio.dev821064.app954568;

    final class Audio516168$18 implements Runnable {
        final Audio516168 outer;
        final AudioItem item;

        Audio516168$18(Audio516168 audio, AudioItem item) {
            this.outer = audio;
            this.item = item;
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public final void run() {
            outer.removeDialog(R.id.get_track_info_progress_dialog);

            Audio516168.access$5300(outer);
            Audio516168.access$5500(this.outer);
            outer.trackInfoTitle = this.item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = this.item.description;
            Audio516168.access$5100(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(R.id.track_information_dialog);
        }
    }
