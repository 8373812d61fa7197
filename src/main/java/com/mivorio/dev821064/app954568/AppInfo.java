package com.mivorio.dev821064.app954568;

import android.content.Context;

/**
 * The app's name, for the share text when nothing is playing.
 */
public final class AppInfo {
    private AppInfo() {
    }

    // The string resource of the app's label.
    public static int getAppNameResId(Context context) {
        int resId = context.getApplicationInfo().labelRes;
        return resId != 0 ? resId : R.string.app_name;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
