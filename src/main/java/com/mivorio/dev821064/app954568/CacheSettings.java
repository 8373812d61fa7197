package com.mivorio.dev821064.app954568;

/**
 * The cache settings. The app has no settings screen for them, so both are on.
 */
public final class CacheSettings {

    // Offline copies are made and counted.
    public static boolean isAutoCacheEnabled() {
        return true;
    }

    // Entries left QUEUED (say, by a process that died) are handed to the downloader again.
    public static boolean isFetchQueuedEnabled() {
        return true;
    }
}
