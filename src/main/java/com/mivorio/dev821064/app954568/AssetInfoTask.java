package com.mivorio.dev821064.app954568;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, opened by the screen with getAssets().openFd(). The task owns
 * the descriptor and closes it when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo2 doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return fromTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the file cannot be read as media.
            return null;
        } finally {
            try {
                retriever.release();
                fd.close();
            } catch (IOException e) {
                // Nothing more to release.
            }
        }
    }
}
