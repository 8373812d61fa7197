// Stands in for the AdMob SDK's InterstitialAd (the ad SDK is not rebuilt): it serves no ads and
// calls no network. A load succeeds at once unless failNextLoad is set; show opens the ad, and
// dismiss() closes the ad on screen, as the user would.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    // Makes the next load fail, for tests.
    public static boolean failNextLoad;
    private static InterstitialAd shown;

    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        if (failNextLoad) {
            failNextLoad = false;
            // 3 is the SDK's "no fill" code.
            listener.onAdFailedToLoad(3);
        } else {
            loaded = true;
            listener.onAdLoaded();
        }
    }

    public void show() {
        if (loaded) {
            // An ad shows once.
            loaded = false;
            shown = this;
            listener.onAdOpened();
        }
    }

    public static void dismiss() {
        InterstitialAd ad = shown;
        if (ad != null) {
            shown = null;
            ad.listener.onAdClosed();
        }
    }
}
