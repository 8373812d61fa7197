/*
 * Fills the Audio516168 screen's track-info fields for one AudioItem once a TrackInfo arrives,
 * then shows the track information dialog in place of the progress dialog. Title and description
 * come from the item itself, and the shoutcast field is cleared in every case.
 */
package com.mivorio.dev821064.app954568;

    final class Audio516168$17 implements TrackInfoListener {
        final Audio516168 outer;
        final AudioItem item;

        Audio516168$17(Audio516168 audio, AudioItem item) {
            this.outer = audio;
            this.item = item;
        }

        /* (non-Javadoc)
         * @see com.mivorio.dev821064.app954568.TrackInfoListener#onTrackInfo(com.mivorio.dev821064.app954568.TrackInfo)
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            outer.removeDialog(R.id.get_track_info_progress_dialog);
            
            Audio516168.access$5300(outer);
            outer.trackInfoTitle = this.item.title;
            // A null trackInfo still opens the dialog, with empty strings for artist, album and
            // year.
            if(trackInfo != null) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = this.item.description;
            Audio516168.access$5100(outer);
            outer.showingTrackInfo = true;
            Audio516168.access$5500(outer);
            outer.showDialog(R.id.track_information_dialog);
        }
    }
