package com.mivorio.dev821064.app954568;

/**
 * The screens and playlist managers in the build, which ScreenTest and PlaylistManagerTest run
 * over. A screen's manager is the class named after it with "_PlaylistManager".
 */
final class Built {
    static final Class<?>[] SCREENS = {
        Audio515972.class,
        Audio515489.class,
        Audio515802.class,
        Audio515803.class,
        Audio515806.class,
        Audio515850.class,
        Audio515894.class,
        Audio515926.class,
        Audio515968.class,
        Audio515971.class,
        Audio515974.class,
        Audio515976.class,
        Audio516045.class,
        Audio516048.class,
        Audio516049.class,
        Audio516060.class,
        Audio516068.class,
        Audio516168.class,
        Audio516170.class,
        Audio516207.class,
        Audio516210.class,
        Audio516211.class,
        Audio516323.class,
        Audio516325.class,
        Audio516479.class,
    };

    // The screens that the first commit lacks but names: each holds only its list and track info,
    // all that its callback pieces and its manager need. ListScreenTest runs over them.
    static final Class<?>[] LIST_SCREENS = {
        Audio515797.class,
        Audio516053.class,
        Audio516058.class,
        Audio516061.class,
        Audio516169.class,
        Audio516181.class,
    };

    static final Class<?>[] MANAGERS = {
        Audio515972_PlaylistManager.class,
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
        Audio515489_PlaylistManager.class,
        Audio515802_PlaylistManager.class,
        Audio515803_PlaylistManager.class,
        Audio515806_PlaylistManager.class,
        Audio515850_PlaylistManager.class,
        Audio515894_PlaylistManager.class,
        Audio515926_PlaylistManager.class,
        Audio515968_PlaylistManager.class,
        Audio515971_PlaylistManager.class,
        Audio515974_PlaylistManager.class,
        Audio515976_PlaylistManager.class,
        Audio516045_PlaylistManager.class,
        Audio516048_PlaylistManager.class,
        Audio516049_PlaylistManager.class,
        Audio516060_PlaylistManager.class,
        Audio516068_PlaylistManager.class,
        Audio516168_PlaylistManager.class,
        Audio516170_PlaylistManager.class,
        Audio516207_PlaylistManager.class,
        Audio516210_PlaylistManager.class,
        Audio516211_PlaylistManager.class,
        Audio516323_PlaylistManager.class,
        Audio516325_PlaylistManager.class,
        Audio516479_PlaylistManager.class,
    };

    private Built() {
    }
}
