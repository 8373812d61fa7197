package com.mivorio.dev821064.app954568;

/**
 * One entry of a cache map, as seen at one moment. Entries are never changed in place: the map
 * replaces them, so an item read on one thread stays whole while another thread updates the map.
 */
public final class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem(CacheState.NONE, false, "", 0);

    public final CacheState state;
    // True while the offline copy at fileName is kept for playing.
    public final boolean downloaded;
    // The copy's absolute path; "" when none was set.
    public final String fileName;
    // The saved playback position.
    final int progress;

    CacheItem(CacheState state, boolean downloaded, String fileName, int progress) {
        this.state = state;
        this.downloaded = downloaded;
        this.fileName = fileName;
        this.progress = progress;
    }

    // Stands for a URI the map does not track.
    public static CacheItem empty() {
        return EMPTY;
    }
}
