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

        // Issue 16.

        // Issue 17.
        Audio516211.class,
        Audio516323.class,
        Audio516325.class,
        Audio516479.class,

    };

    static final Class<?>[] MANAGERS = {
        Audio515972_PlaylistManager.class,
        // Issue 11.

        // Issue 12.

        // Issue 13.

        // Issue 14.

        // Issue 15.

        // Issue 16.

        // Issue 17.
        Audio516211_PlaylistManager.class,
        Audio516323_PlaylistManager.class,
        Audio516325_PlaylistManager.class,
        Audio516479_PlaylistManager.class,

    };

    private Built() {
    }
}
