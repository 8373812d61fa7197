package com.mivorio.dev821064.app954568;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file that asked for it, when that file is no longer the
 * one the cache service has selected. The reply carries the request's extras, so KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT go back to the service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Started through startForegroundService, so it has to go foreground at once.
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev821064.app954568.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String filename = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.PATH");

        final Intent replyIntent = new Intent();
        replyIntent.putExtras(intent.getExtras());
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // The map still in memory is the newest; else the file as last saved.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(null);
                }
            }
            cacheMap.setDownloaded(key, true);
            cacheMap.setPath(key, path);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.save(this, filename);
            replyIntent.setAction("com.mivorio.dev821064.app954568.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException e) {
            e.printStackTrace();
            replyIntent.setAction("com.mivorio.dev821064.app954568.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
