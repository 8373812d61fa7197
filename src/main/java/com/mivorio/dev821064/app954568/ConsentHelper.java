package com.mivorio.dev821064.app954568;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's stored choice about personalized ads. Without a stored yes, only non-personalized ads
 * are requested.
 */
public final class ConsentHelper {
    private static final String PREFERENCES = "com.mivorio.dev821064.app954568.consent";
    private static final String KEY_PERSONALIZED = "personalized";

    private static Context context;

    // The ad requests are built where no context is at hand, so AdManager hands one over first.
    static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static boolean hasPersonalizedConsent() {
        Context c = context;
        if (c == null) {
            return false;
        }
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_PERSONALIZED, false);
    }
}
