package com.mivorio.dev821064.app954568;

/**
 * The screens and playlist managers in the build, which ScreenTest and PlaylistManagerTest run
 * over. A screen's manager is the class named after it with "_PlaylistManager".
 */
final class Built {
    static final Class<?>[] SCREENS = {
        Audio515972.class,
        // Issue 12.

        // Issue 13.

        // Issue 14.
        Audio515971.class,
        Audio515974.class,
        Audio515976.class,
        Audio516045.class,

        // Issue 15.

        // Issue 16.

        // Issue 17.

    };

    static final Class<?>[] MANAGERS = {
        Audio515972_PlaylistManager.class,
        // Issue 11.

        // Issue 12.

        // Issue 13.

        // Issue 14.
        Audio515971_PlaylistManager.class,
        Audio515974_PlaylistManager.class,
        Audio515976_PlaylistManager.class,
        Audio516045_PlaylistManager.class,

        // Issue 15.

        // Issue 16.

        // Issue 17.

    };

    private Built() {
    }
}
