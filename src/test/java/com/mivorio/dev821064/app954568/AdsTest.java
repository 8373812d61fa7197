/*
 * Robolectric tests of how ads drive AudioService: refreshing after loadContentAd starts
 * PAUSE_IF_PLAYING, and dismissing the interstitial starts PLAY_IF_PAUSED for the same item. The
 * tests play the system's part by pulling recorded start intents with nextStarted and delivering
 * them by hand. They drive the ad through InterstitialAd's static dismiss and failNextLoad hooks.
 * Further cases cover a missing service, a failed load and ads switched off.
 */
package com.mivorio.dev821064.app954568;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String P = "com.mivorio.dev821064.app954568.";

    private Context context;

    // On a device startService returns null when the service does not exist.
    public static class NoServiceActivity extends Activity {
        @Override
        public ComponentName startService(Intent intent) {
            // Calling super keeps the intent among the recorded starts, while the null result
            // tells the helper that no service answered.
            super.startService(intent);
            return null;
        }
    }

    // The same app with R.bool.ads_enabled set to false.
    public static class AdsOffActivity extends Activity {
        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // A new Resources over the same assets, metrics and configuration; only getBoolean
            // changes, reporting false for ads_enabled and the real value for any other id.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    return id != R.bool.ads_enabled && super.getBoolean(id);
                }
            };
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Takes the next recorded start intent, or null when none is left, which the tests use to show
     * that nothing was started.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private void deliver(AudioService service, Intent intent) {
        // Calls onStartCommand directly, then idles the main looper so that the work and local
        // broadcasts the command posts run before the asserts.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interstitialPausesPlayingAudioAndClosingResumesTheSameItem() {
        // Every data source reports a 3000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.prefix = "Audio515972/playlist_954568_821064_515972";
        builder.ownerClassName = P + "Audio515972";
        // fromResources reads the four track arrays (files, titles, descriptions and types) with
        // prefix and ownerClassName already set on the builder.
        service.setPlaylist(builder.fromResources(context, R.array.Audio515972_track_files,
                R.array.Audio515972_track_titles, R.array.Audio515972_track_descriptions,
                R.array.Audio515972_track_types).build());
        Intent play = new Intent(P + "audio.action.PLAY");
        // Index 1 is the second track, and the resumed item must carry its title, "Middle tone".
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        deliver(service, play);
        assertTrue(service.isPlaying());

        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        AdManager.loadContentAd(activity, new LinearLayout(activity));
        // Refresh shows the interstitial that loadContentAd prepared, and showing it starts the
        // pause intent checked next.
        AdManager.refresh();
        Intent pause = nextStarted();
        assertEquals(P + "audio.action.PAUSE_IF_PLAYING", pause.getAction());
        deliver(service, pause);
        assertTrue(service.isPaused());

        // Closing the ad starts the resume intent for the paused item.
        InterstitialAd.dismiss();
        Intent resume = nextStarted();
        assertEquals(P + "audio.action.PLAY_IF_PAUSED", resume.getAction());
        deliver(service, resume);
        assertTrue(service.isPlaying());
        assertEquals("Middle tone", service.getCurrentItem().title);
        // The ad was single-use: a further restart shows nothing.
        AdManager.refresh();
        assertNull(nextStarted());
    }

    @Test
    public void withoutAnAudioServiceTheAdStillShowsAndNothingWaits() {
        Activity activity = Robolectric.buildActivity(NoServiceActivity.class).create().get();
        AdMobInterstitialHelper helper = new AdMobInterstitialHelper("unit");
        helper.loadInterstitial(activity);
        assertTrue(helper.showInterstitial(activity));
        // The ad shows without a service, and the null start result means the helper expects no
        // PAUSED broadcast.
        assertFalse(helper.awaitingPauseBroadcast);
        assertEquals(P + "audio.action.PAUSE_IF_PLAYING", nextStarted().getAction());

        // The pause receiver is gone and closing asks nothing of the service.
        Intent paused = new Intent(P + "broadcast.PAUSED");
        paused.addCategory(Intent.CATEGORY_DEFAULT);
        // A PAUSED broadcast is sent anyway, with an empty item, to show that no receiver is left
        // to record it.
        paused.putExtra(P + "extra.AUDIO_ITEM", AudioItem.empty());
        LocalBroadcastManager.getInstance(context).sendBroadcast(paused);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(helper.pausedAudioItem);
        InterstitialAd.dismiss();
        // No PAUSED item was recorded, so dismissing starts no resume intent.
        assertNull(nextStarted());
    }

    @Test
    public void aFailedLoadLeavesTheHelperNotLoadedUntilTheNextLoad() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        AdMobInterstitialHelper helper = new AdMobInterstitialHelper("unit");
        // Only the next load fails, as the second load below shows.
        InterstitialAd.failNextLoad = true;
        // loadInterstitial still returns true; the failure shows only in isLoaded and in
        // showInterstitial returning false without starting a pause.
        assertTrue(helper.loadInterstitial(activity));
        assertFalse(helper.isLoaded());
        assertFalse(helper.showInterstitial(activity));
        assertNull(nextStarted());
        helper.loadInterstitial(activity);
        assertTrue(helper.isLoaded());
    }

    @Test
    public void adsOffPutNothingIntoTheLayoutAndShowNoInterstitial() {
        Activity activity = Robolectric.buildActivity(AdsOffActivity.class).create().get();
        LinearLayout layout = new LinearLayout(activity);
        AdManager.loadContentAd(activity, layout);
        AdManager.refresh();
        // The layout stays empty and refresh starts no pause, since no interstitial is shown.
        assertEquals(0, layout.getChildCount());
        assertNull(nextStarted());
    }
}
