package com.mivorio.dev821064.app954568;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the interstitial helpers. While an interstitial shows, AudioService is asked to pause;
 * the pause receiver keeps the item it paused, so closing the ad can resume that item.
 */
public abstract class InterstitialHelperBase {
    protected Context interstitialContext;
    protected boolean audioServiceExists;
    protected AudioItem pausedAudioItem;
    protected boolean awaitingPauseBroadcast;
    protected LocalBroadcastManager broadcastManager;
    private boolean pauseReceiverRegistered;

    // AudioService sends its pause broadcast only when PAUSE_IF_PLAYING paused a playing track.
    private final BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pausedAudioItem = intent.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
            awaitingPauseBroadcast = false;
        }
    };

    protected abstract void clear();

    protected abstract int getAdType();

    protected abstract boolean isLoaded();

    protected abstract boolean isAdEnabled();

    protected abstract boolean loadInterstitial(Activity activity);

    protected abstract boolean showInterstitial(Activity activity);

    // Drops the current ad, as clear does.
    protected void reset() {
        clear();
    }

    protected void registerPauseReceiver() {
        if (!pauseReceiverRegistered) {
            IntentFilter filter = new IntentFilter(AudioService.BROADCAST_PAUSED);
            // AudioService sends its broadcasts with category DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(pauseReceiver, filter);
            pauseReceiverRegistered = true;
        }
    }

    protected void unregisterPauseReceiver() {
        if (pauseReceiverRegistered) {
            broadcastManager.unregisterReceiver(pauseReceiver);
            pauseReceiverRegistered = false;
        }
    }

    // Called when a shown ad was closed, after the audio step; the base has nothing left to do.
    protected void onInterstitialClosed() {
    }

    // Called when a load failed; the ad is already dropped, so the base has nothing left to do.
    protected void onInterstitialFailed() {
    }
}
