package com.mivorio.dev821064.app954568;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file for the cache service on a worker thread and registers the map under the
 * file's name. The reply echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.FILENAME");

        String reply;
        try {
            // Registered before LOADED goes out: the service looks the map up when it arrives.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            reply = "com.mivorio.dev821064.app954568.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            reply = "com.mivorio.dev821064.app954568.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            reply = "com.mivorio.dev821064.app954568.AudioCacheLoader.broadcast.ERROR";
        }

        final Intent replyIntent = new Intent(reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra("com.mivorio.dev821064.app954568.extra.FILENAME", filename);
        replyIntent.putExtra("com.mivorio.dev821064.app954568.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.mivorio.dev821064.app954568.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
