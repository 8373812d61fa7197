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
        Audio516168.class,
        Audio516170.class,
        Audio516207.class,
        Audio516210.class,

        // Issue 17.

    };

    static final Class<?>[] MANAGERS = {
        Audio515972_PlaylistManager.class,
        // Issue 11.

        // Issue 12.

        // Issue 13.

        // Issue 14.

        // Issue 15.

        // Issue 16.
        Audio516168_PlaylistManager.class,
        Audio516170_PlaylistManager.class,
        Audio516207_PlaylistManager.class,
        Audio516210_PlaylistManager.class,

        // Issue 17.

    };

    private Built() {
    }
}
