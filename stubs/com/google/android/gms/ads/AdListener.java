// Stands in for the AdMob SDK's AdListener (the ad SDK is not rebuilt): the stand-in InterstitialAd
// reports to it.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
