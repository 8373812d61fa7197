package com.mivorio.dev821064.app954568;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Where the ad helpers join the screens: the content ad goes into the screen's ad layout, and an
 * interstitial loaded for the screen shows when it restarts. R.bool.ads_enabled picks the helpers.
 */
public final class AdManager {
    private static InterstitialHelperBase interstitialHelper;
    // Held weakly, so a loaded ad does not keep a finished screen alive.
    private static WeakReference<Activity> interstitialActivity;

    public static void loadContentAd(Activity activity, LinearLayout layout) {
        Resources resources = activity.getResources();
        if (resources.getBoolean(R.bool.ads_enabled)) {
            interstitialHelper = new AdMobInterstitialHelper(
                    resources.getString(R.string.admob_interstitial_unit_id));
        } else {
            interstitialHelper = new NullInterstitialHelper();
        }
        ConsentHelper.init(activity);
        // No real banner helper exists, so the banner helper is the null one either way.
        new NullBannerHelper().addBanner(activity, layout, 0);
        interstitialActivity = new WeakReference<>(activity);
        interstitialHelper.loadInterstitial(activity);
    }

    public static void refresh() {
        Activity activity = interstitialActivity != null ? interstitialActivity.get() : null;
        if (activity != null) {
            // Shows nothing unless the helper has a loaded ad.
            interstitialHelper.showInterstitial(activity);
        }
    }
}
