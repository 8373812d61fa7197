package com.mivorio.dev821064.app954568;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries of one cache file, keyed by the track's URI. The cache service and its loader,
 * saver and updater share maps from several threads, so every access is synchronized and entries
 * are replaced rather than changed.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDelete(String key, String path, boolean ok);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile AudioCacheControl.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // Entries of other win: they are newer than the file this map was read from.
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    String getPath(String key) {
        return getItem(key).fileName;
    }

    synchronized void setProgress(String key, int progress) {
        CacheItem item = getItem(key);
        items.put(key, new CacheItem(item.state, item.downloaded, item.fileName, progress));
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = getItem(key);
        items.put(key, new CacheItem(item.state, downloaded, item.fileName, item.progress));
    }

    synchronized void setPath(String key, String path) {
        CacheItem item = getItem(key);
        items.put(key, new CacheItem(item.state, item.downloaded, path, item.progress));
    }

    void setStatus(String key, CacheItem.CacheState status) {
        CacheItem.CacheState old;
        synchronized (this) {
            CacheItem item = getItem(key);
            old = item.state;
            items.put(key, new CacheItem(status, item.downloaded, item.fileName, item.progress));
        }
        // Told outside the lock: the listener broadcasts and may call back.
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null && old != status)
            listener.onStatusChange(key, status);
    }

    // Android points java.io.tmpdir at the app's cache directory, which needs no permission.
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    // A new name for each download, so a copy in use is never written over.
    String getTempPath(String key) {
        return new File(getDirectory(), UUID.randomUUID() + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    /**
     * Reads a map that save wrote to the app's private file; FileNotFoundException when there is
     * none.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        synchronized (AudioCacheMap.class) {
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    data.write(buffer, 0, n);
            } finally {
                in.close();
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(data.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                map.items.put(key, new CacheItem(CacheItem.CacheState.valueOf(entry.getString("state")),
                    entry.getBoolean("downloaded"), entry.getString("fileName"), entry.getInt("progress")));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + filename, e);
        }
        return map;
    }

    // Writes the map to the app's private file, as one JSON object keyed by URI.
    void save(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    json.put(e.getKey(), new JSONObject()
                        .put("state", item.state.name())
                        .put("downloaded", item.downloaded)
                        .put("fileName", item.fileName)
                        .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException("Cache entry not writable", e);
        }
        byte[] data = json.toString().getBytes("UTF-8");
        // One writer at a time, so the saver and the updater never interleave in a file.
        synchronized (AudioCacheMap.class) {
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        }
    }
}
