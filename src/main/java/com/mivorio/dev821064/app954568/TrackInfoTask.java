package com.mivorio.dev821064.app954568;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that gather a track's info in the background. The screen keeps whichever one
 * runs in a single field and cancels it there. A null result from doInBackground means the read or
 * fetch failed; a cancelled task reports nothing, as AsyncTask then calls onCancelled instead of
 * onPostExecute.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo2> {
    public interface Listener {
        void onTrackInfoReady(TrackInfo2 info);

        void onTrackInfoFailed();
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (info != null)
            listener.onTrackInfoReady(info);
        else
            listener.onTrackInfoFailed();
    }

    // A file has no server status, so only the song title ("Artist - Title" as stream servers name
    // songs, or either part alone), the bitrate in kbps and the tags themselves (title, artist,
    // album, year, genre) come from its tags.
    static TrackInfo2 fromTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        String songTitle = title != null ? title : "";
        if (artist != null && artist.length() > 0)
            songTitle = songTitle.length() > 0 ? artist + " - " + songTitle : artist;
        return new TrackInfo2(0, 0, 0, 0, 0, bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0,
                songTitle, title, artist, album, year, genre);
    }
}
