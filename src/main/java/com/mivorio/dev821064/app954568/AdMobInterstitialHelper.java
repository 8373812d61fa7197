/*
 * Loads and shows a Google Mobile Ads interstitial for one ad unit ID through the
 * InterstitialHelperBase hooks. loadInterstitial creates a new InterstitialAd on the application
 * context, builds a request and attaches a listener. The request carries test devices, plus a
 * non-personalized flag when consent is missing. showInterstitial acts only once isLoaded reports
 * a ready ad; it first asks AudioService to pause playback and listens for its pause broadcast
 * through fields shared with the base class. onAdClosed undoes that setup, resumes any paused item
 * and drops the ad, so each ad is shown at most once.
 */
package com.mivorio.dev821064.app954568;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper extends InterstitialHelperBase {
    /**
     * Set once by the constructor and applied to every new InterstitialAd in loadInterstitial.
     */
    private String adUnitId;
    /**
     * Holds the current ad. It becomes null after a close, a failed load, clear or reset, and
     * isLoaded and showInterstitial treat null as nothing ready.
     */
    InterstitialAd interstitialAd;

    public AdMobInterstitialHelper(String unitId) {
        adUnitId = unitId;
    }

    /**
     * Adds every ID in list to builder. A null builder or an empty list leaves builder as it is,
     * so callers can assign the result without checking. A null list throws NullPointerException
     * at isEmpty.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> list)
    {
        if(builder != null && !list.isEmpty())
        {
            for(int index = 0; index < list.size(); index++)
            {
                builder.addTestDevice(list.get(index));
            }
        }
        return builder;
    }

    /**
     * A new request is built on each load, so a consent change takes effect at the next
     * loadInterstitial call.
     */
    private static AdRequest buildAdRequest()   {
        String testDeviceIds[] = {
            "C39203941AC786B976B85F06ACEB89BE", "5444FE11789FF7333B9F56DB9EC0C446", "390628E1FDFD79E35567637E2603A8EB", "EED192D773A9B7436C3A9A743587FA4D", "622AA3C27ADCC76B9ABFE62D22F8D4EF", "2286CDC2A13EC017EDC99FCD411F0C92", "40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E", "C59B8D0CED3705D8942A7832FB2A3C28"
        };
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        // Every ID in the array is registered alongside the single one added above.
        builder = addTestDevices(builder, Arrays.asList(testDeviceIds));
        if(!"".isEmpty())
        {
            List<String> list = new ArrayList<>();
            builder = addTestDevices(builder, !"".isEmpty() ? Arrays.asList("".split("\\s*,\\s*")) : list);
        }
        // Without consent only non-personalized ads are requested
        if(!ConsentHelper.hasPersonalizedConsent())
        {
            Bundle bundle = new Bundle();
            // The AdMob adapter reads the "npa" key set to "1" in this extras bundle; a new bundle
            // is made for each request.
            bundle.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }
        return builder.build();
    }

    @Override
    protected final boolean isAdEnabled()
    {
        // Always reports enabled, unlike the Null helpers, which return false.
        return true;
    }

    @Override
    protected final boolean loadInterstitial(Activity activity)
    {
        // A null activity returns false and leaves interstitialAd untouched.
        if(activity != null)
        {
            (new StringBuilder()).append("initializeInterstitial: AdMob unitID - ").append(adUnitId);
            // Each call replaces any earlier ad object, so an ad loaded before is discarded; the
            // ad is bound to the application context rather than the activity.
            interstitialAd = new InterstitialAd(activity.getApplicationContext());
            interstitialAd.setAdUnitId(adUnitId);
            if(interstitialAd != null)
            {
                if(!interstitialAd.isLoaded())
                {
                    AdRequest adrequest = buildAdRequest();
                    // The anonymous listener reads and clears this helper's fields directly, so
                    // its callbacks change the state that isLoaded and showInterstitial see.
                    interstitialAd.setAdListener(new AdListener() {

                        @Override
                        public final void onAdClosed()
                        {
                            // Dropping the shown ad makes isLoaded false until loadInterstitial
                            // runs again.
                            interstitialAd = null;
                            Context context = interstitialContext;
                            // The pause is undone only when showInterstitial found a running
                            // AudioService and the context is still held.
                            if(context != null && audioServiceExists)
                            {
                                unregisterPauseReceiver();
                                if(pausedAudioItem != null)
                                {
                                    // Asks the service to resume only if it is still paused,
                                    // passing back the same item, then clears it so a later close
                                    // cannot resume it twice.
                                    Intent intent = new Intent("com.mivorio.dev821064.app954568.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                                    intent.putExtra("com.mivorio.dev821064.app954568.extra.AUDIO_ITEM", pausedAudioItem);
                                    context.startService(intent);
                                    pausedAudioItem = null;
                                } else
                                {
                                    // No paused item was recorded, so the helper stops waiting for
                                    // the pause broadcast.
                                    awaitingPauseBroadcast = false;
                                }
                            }
                            // The context is released before the base-class callback runs, so that
                            // callback sees no pending audio state.
                            interstitialContext = null;
                            onInterstitialClosed();
                        }

                        @Override
                        public final void onAdFailedToLoad(int i)
                        {
                            "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId);
                            // After a failure the ad is dropped before the base class is told, so
                            // isLoaded already reports false inside onInterstitialFailed.
                            interstitialAd = null;
                            onInterstitialFailed();
                        }

                        @Override
                        public final void onAdLoaded()
                        {
                            "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId);
                        }

                        @Override
                        public final void onAdOpened()
                        {
                            "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId);
                        }

                    });
                    interstitialAd.loadAd(adrequest);
                }
                // Returns true once a load has been requested, not once it has finished;
                // completion arrives later through the listener.
                return true;
            }
        }
        return false;
    }

    @Override
    protected final int getAdType()
    {
        return AdResult.ADMOB;
    }

    @Override
    protected final boolean isLoaded()
    {
        boolean loaded;
        // True only when an ad object exists and the SDK reports that it has finished loading.
        if(interstitialAd != null && interstitialAd.isLoaded())
        {
            loaded = true;
        } else
        {
            loaded = false;
        }
        return loaded;
    }

    @Override
    protected final void clear()
    {
        // clear and reset both drop the reference and do nothing else; a listener attached earlier
        // may still fire its callbacks.
        if(interstitialAd != null)
        {
            interstitialAd = null;
        }
    }

    @Override
    protected final void reset()
    {
        if(interstitialAd != null)
        {
            interstitialAd = null;
        }
    }

    @Override
    protected final boolean showInterstitial(Activity activity)
    {
        (new StringBuilder()).append("showInterstitial - AdMob unitID").append(adUnitId);
        // When nothing is loaded, returns false without touching the audio state.
        if(interstitialAd == null || !interstitialAd.isLoaded()) {
            return false;
        } else {
            // The receiver is registered and the waiting flag set before the pause request is
            // sent, so a pause broadcast that arrives at once is not missed.
            broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(activity);
            interstitialContext = activity;
            registerPauseReceiver();
            awaitingPauseBroadcast = true;
            // startService returns null when no matching service is found, so a non-null result
            // means AudioService exists.
            audioServiceExists = activity.startService(new Intent("com.mivorio.dev821064.app954568.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null;
            (new StringBuilder()).append("Audio service exists: ").append(audioServiceExists);
            // Without the service nothing will pause or broadcast, so the listening setup is
            // undone right away.
            if(!audioServiceExists)
            {
                Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                interstitialContext = null;
                awaitingPauseBroadcast = false;
                unregisterPauseReceiver();
            }
            // The ad is shown whatever the audio outcome; onAdClosed later restores playback.
            interstitialAd.show();
            return true;
        }
    }

}
