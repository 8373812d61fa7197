package com.mivorio.dev821064.app954568;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (not live) file at a URL.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return fromTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the URL cannot be read as media.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to release.
            }
        }
    }
}
