/*
 * Closes the track-info progress dialog and shows a toast with the unable_to_get_track_info
 * string; the duration argument 1 equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev821064.app954568;

import android.widget.Toast;

    final class Audio516168$19 implements Runnable {
        final Audio516168 outer;

        Audio516168$19(Audio516168 audio) {
            this.outer = audio;
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public final void run() {
            outer.removeDialog(R.id.get_track_info_progress_dialog);

            Toast toast = Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1);
            toast.show();
        }
    }
