package com.mivorio.dev821064.app954568;

import android.app.PendingIntent;

/**
 * What a client of the cache service may do with the offline copies of tracks. Every key is the
 * track's URI.
 */
public interface AudioCacheControl {

    // Told of every status change of an entry.
    interface StatusListener {
        void onStatusChange(String fromUri, CacheItem.CacheState status);
    }

    void setProgress(String fromUri, int progress);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setDownloaded(String fromUri, boolean downloaded);

    String getPath(String fromUri);

    boolean isCached(String fromUri);

    boolean isTracked(String fromUri);

    CacheItem getItem(String fromUri);

    void selectFile(String filename);

    void mergeCache(String filename);

    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);
}
