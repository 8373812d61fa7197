package com.mivorio.dev821064.app954568;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;

/**
 * The part of Android that Robolectric leaves to its user: it hands the intents the app starts to
 * the app's services, as the system would, keeps one running AudioService and one
 * AudioCacheService, whose binders bindService returns, and gives every audio source a duration
 * of three seconds.
 */
final class AppHost {
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;

    AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    // Runs the main looper and the services the app started until nothing is left to do.
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // What the system does with an intent for a playlist manager.
    static void handle(IntentService manager, Intent intent) {
        try {
            Method method = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(manager, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audioService.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cacheService.onStartCommand(intent, 0, 1);
        } else if (name.endsWith("_PlaylistManager")) {
            try {
                handle(Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class)).create().get(),
                        intent);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        } else if (name.equals(SetRingtoneService.class.getName())) {
            Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        } else if (name.equals(FileDownloader.class.getName())) {
            Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(intent);
        }
    }
}
