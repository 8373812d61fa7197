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

        // Issue 15.
        Audio516048.class,
        Audio516049.class,
        Audio516060.class,
        Audio516068.class,

        // Issue 16.

        // Issue 17.

    };

    static final Class<?>[] MANAGERS = {
        Audio515972_PlaylistManager.class,
        // Issue 11.

        // Issue 12.

        // Issue 13.

        // Issue 14.

        // Issue 15.
        Audio516048_PlaylistManager.class,
        Audio516049_PlaylistManager.class,
        Audio516060_PlaylistManager.class,
        Audio516068_PlaylistManager.class,

        // Issue 16.

        // Issue 17.

    };

    private Built() {
    }
}
