// Stands in for the AdMob SDK's AdMobAdapter (the ad SDK is not rebuilt): only its class is named,
// as the key of the non-personalized extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
