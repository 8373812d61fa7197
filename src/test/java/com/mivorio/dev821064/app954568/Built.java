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
        Audio516211.class,
        Audio516323.class,
        Audio516325.class,
        Audio516479.class,

    };

    static final Class<?>[] MANAGERS = {
        Audio515972_PlaylistManager.class,
        // Issue 11.
        Audio515797_PlaylistManager.class,
        Audio515800_PlaylistManager.class,
        Audio515856_PlaylistManager.class,
        Audio515967_PlaylistManager.class,
        Audio515975_PlaylistManager.class,
        Audio515979_PlaylistManager.class,
        Audio516053_PlaylistManager.class,
        Audio516058_PlaylistManager.class,
        Audio516061_PlaylistManager.class,
        Audio516169_PlaylistManager.class,
        Audio516181_PlaylistManager.class,
        Audio516184_PlaylistManager.class,
        Audio516209_PlaylistManager.class,
        Audio516212_PlaylistManager.class,
        Audio516324_PlaylistManager.class,
        Audio516480_PlaylistManager.class,
        Audio516482_PlaylistManager.class,
        Audio516483_PlaylistManager.class,
        Audio516485_PlaylistManager.class,
        Audio516486_PlaylistManager.class,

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
        Audio516211_PlaylistManager.class,
        Audio516323_PlaylistManager.class,
        Audio516325_PlaylistManager.class,
        Audio516479_PlaylistManager.class,

    };

    private Built() {
    }
}
