/*
 * Keeps an in-memory AudioCacheMap of audio items for the current cache file, runs downloads and
 * cache loading and saving in separate worker services, and turns their local broadcasts into its
 * own status broadcasts. Requests arrive either as onStartCommand intent actions or through the
 * AudioCacheControl methods on the ServiceBinder returned by onBind. Downloads go to
 * FileDownloader, loads and merges to AudioCacheLoader, saves to AudioCacheSaver, and downloads
 * that belong to a non-current cache file to AudioCacheUpdater. Four inner receivers registered in
 * onCreate handle the replies and update shared state: currentFile, pendingFile, loadingFile,
 * savingFile, the active set and the activeDownloads count. While that count is above zero the
 * service stays in the foreground with a progress notification; when it reaches zero, unsaved
 * changes are saved and foreground is dropped.
 */
package com.mivorio.dev821064.app954568;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
    extends Service implements AudioCacheControl {

    /**
     * Process-wide registry from cache file name to its AudioCacheMap, so a worker started with
     * only a file name can look the map up through getCacheMap. It stays null until the first
     * registerCacheMap call with a non-empty key, and until then getCacheMap returns null.
     * ConcurrentHashMap keeps individual puts and gets consistent across threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stores cacheMap under key, or removes the entry when cacheMap is null; a null or empty key
     * changes nothing. Example: registerCacheMap("a.cache", null) drops the mapping, so a later
     * getCacheMap("a.cache") returns null.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(key, cacheMap);
                else
                    cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, when no registration has happened yet, or when nothing
     * is registered under key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap value = null;
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                value = cacheMaps.get(key);
            }
        }
        return value;
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. It is incremented only in
     * download(), decremented on each path that ends a counted download, and reset to zero
     * whenever it would fall below one, so it never goes negative.
     */
    private int activeDownloads;
    /**
     * URIs of downloads started here or seen starting for the current file. The set is null rather
     * than empty: every remover sets it back to null after taking out the last entry, and isActive
     * checks for null first.
     */
    private Set<String> activeSet;

    /**
     * Wall-clock millis of the last save confirmed by the saver for savingFile; compared against
     * lastChangeTime by isChanged.
     */
    private long lastSaveTime;
    /**
     * Updated on every item status change and after a load or merge completes; a save is due only
     * while this is greater than lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Saves the current file only when isChanged reports unsaved changes. startSaver still does
     * nothing when currentFile is empty or when that file is already being saved.
     */
    private void saveIfChanged() {
        boolean changed = isChanged();
        long lastSave = System.currentTimeMillis();
        if (changed) {
            String filename = currentFile;
            startSaver(filename, cacheMap);
        }
    }

    /**
     * In-process broadcast bus set in onCreate; every broadcast helper and every receiver
     * registration depends on onCreate having run first.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Records in the private preferences that a cache file is gone, as a boolean true under
     * "notfound_" plus the key. mergeCache reads the same flag and skips that file from then on.
     * Example: key "old.cache" stores notfound_old.cache = true. apply() writes the value
     * asynchronously.
     */
    private static void markNotFound(Context ctx, String key) {
        if (key != null && key.length() > 0) {
            final SharedPreferences prefs =
                ctx.getSharedPreferences(DB_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String prefName = DB_NOTFOUND + key;
                    editor.putBoolean(prefName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver as a foreground service for filename, after registering cacheMap
     * under that name so the saver can find it by name alone. A request for the file already in
     * savingFile is ignored until a SAVED, CANCELLED or ERROR reply from the saver clears
     * savingFile.
     */
    private void startSaver(
        String filename, AudioCacheMap cacheMap) {

        if (filename != null && filename.length() > 0 &&
            cacheMap != null && !filename.equals(savingFile)) {

            final Intent intent = new Intent(this,
                AudioCacheSaver.class);

            registerCacheMap(filename, cacheMap);

            intent.putExtra("com.mivorio.dev821064.app954568.extra.FILENAME", filename);

            // Set before the start so the saver receiver can match the reply and duplicate
            // requests are dropped while the save runs.
            savingFile = filename;

            ContextCompat.startForegroundService(
                this, intent);
        }
    }

    /**
     * Tells listeners that a load or save of filename stopped before it finished; the loader and
     * saver receivers call this only for CANCELLED replies that name the file in flight.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev821064.app954568.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev821064.app954568.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that filename has been loaded as the current map, or merged into it.
     */
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev821064.app954568.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev821064.app954568.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheLoader replies. A normal load becomes the live map on LOADED. A reply
     * carrying MERGE_AND_DELETE true belongs to a mergeCache request: its map is merged with the
     * current one and its file is removed. CANCELLED, FILE_NOT_FOUND and ERROR end a normal load
     * only when they name loadingFile, so replies about any other file are ignored.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev821064.app954568.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.FILENAME");

                if (filename != null && filename.length() > 0) {

                    // When true, the loaded file is merged into the current data and deleted
                    // instead of becoming the current file.
                    boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev821064.app954568.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        // mergeAndDelete returns true only when a map was registered under
                        // filename and got merged. Only then is a change recorded, so the merged
                        // result is written by the next save-if-changed, and LOADED is sent.
                        if (mergeAndDelete(filename)) { // deleted
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // Applied only while the loaded file is still currentFile. setCurrentFile
                        // adopts the map registered under filename and, because mergeNew is true,
                        // merges into it the previous live map when the two are different objects.
                        setCurrentFile(filename, true);

                        // The queued load of this same file is now done, so the saver receivers
                        // must not start it again.
                        if (filename.equals(pendingFile)) pendingFile = "";

                        // Marks the adopted map as changed so the merged result gets saved.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Clearing loadingFile lets loadCache start this file again later, since
                        // loadCache skips a name equal to loadingFile.
                        loadingFile = ""; // loading finished
                    }
                }
            }
            else if ("com.mivorio.dev821064.app954568.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.FILENAME");

                if (filename != null) {

                    // Only the reply for the load in flight ends it; replies about other names
                    // leave loadingFile untouched.
                    if (filename.equals(loadingFile)) {
                        broadcastCancelled(filename);

                        loadingFile = ""; // loading terminated
                    }
                }
            }
            else if ("com.mivorio.dev821064.app954568.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.mivorio.dev821064.app954568.extra.MERGE_AND_DELETE", false);

                // A missing file during a merge is only flagged so mergeCache skips it next time;
                // nothing is broadcast in this case.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null) {

                        if (filename.equals(loadingFile)) {
                            // A missing file during a normal load is reported with the generic
                            // ERROR broadcast.
                            broadcastError();

                            loadingFile = ""; // loading terminated
                        }
                    }
                }
            }
            else if ("com.mivorio.dev821064.app954568.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.mivorio.dev821064.app954568.extra.MERGE_AND_DELETE", false);

                // Errors during a merge are dropped; only a failed normal load of loadingFile is
                // reported.
                if (!mergeAndDelete) {
                    if (filename != null) {

                        if (filename.equals(loadingFile)) {
                            broadcastError();

                            loadingFile = ""; // loading terminated
                        }
                    }
                }
            }
        }
    } // class AudioCacheLoaderReceiver

    /**
     * Name of the private SharedPreferences file that holds the not-found flags.
     */
    private static final String DB_NAME = "AudioCacheService";

    /**
     * Key prefix for not-found flags; the full key is this prefix followed by the cache file name.
     */
    private static final String DB_NOTFOUND = "notfound_";

    /**
     * Handles AudioCacheSaver replies. SAVED, CANCELLED and ERROR apply only when they name
     * savingFile. Each then clears savingFile and starts any load queued in pendingFile, so a
     * queued load waits until the save in flight has ended.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev821064.app954568.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.FILENAME");

                if (filename != null) {

                    if (filename.equals(savingFile)) {
                        // After this, isChanged stays false until another change arrives.
                        lastSaveTime = System.currentTimeMillis();

                        final Intent statusIntent =
                            new Intent();
                        statusIntent.setAction("com.mivorio.dev821064.app954568.AudioCache.broadcast.SAVED");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra(
                            "com.mivorio.dev821064.app954568.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(statusIntent);

                        savingFile = ""; // saving finished

                        // Starts the load queued during the save; loadCache ignores it when the
                        // same file is already loading.
                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadCache(pendingFile);
                            pendingFile = ""; // loading started, if possible
                        }
                    }
                }
            }
            else if ("com.mivorio.dev821064.app954568.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.FILENAME");

                if (filename != null) {

                    if (filename.equals(savingFile)) {
                        // A cancelled save leaves lastSaveTime as it was, so the changes still
                        // count as unsaved.
                        broadcastCancelled(filename);

                        savingFile = ""; // saving terminated

                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadCache(pendingFile);
                            pendingFile = ""; // loading started, if possible
                        }
                    }
                }
            }
            else if ("com.mivorio.dev821064.app954568.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.FILENAME");

                if (filename != null) {

                    if (filename.equals(savingFile)) {
                        // A failed save is reported with the generic error broadcast. lastSaveTime
                        // is not updated, so isChanged still reports the change and a later
                        // save-if-changed tries again.
                        broadcastError();

                        savingFile = ""; // saving terminated

                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadCache(pendingFile);
                            pendingFile = ""; // loading started, if possible
                        }
                    }
                }
            }
        }

    } // class AudioCacheSaverReceiver

    /**
     * Name of the cache file the live cacheMap belongs to; empty until selectFile or
     * setCurrentFile sets it. Download and cancel requests carry this name so replies can be
     * matched against it.
     */
    private String currentFile = "";
    /**
     * Cache file to load once the save in flight ends; the saver receivers load it and reset this
     * to empty.
     */
    private String pendingFile = "";

    /**
     * File the saver is currently writing, or empty when none; null before onCreate. startSaver
     * sets it and saver replies clear it.
     */
    private String savingFile;
    /**
     * File the loader is currently reading for a normal load, or empty when none; null before
     * onCreate. loadCache sets it and loader replies clear it.
     */
    private String loadingFile;

    /**
     * Makes filename the current file. If no map is registered under that name, a fresh empty map
     * with this service's listeners becomes live, is registered, and a load is started to fill it.
     * Otherwise the registered map receives the listeners, absorbs the previous live map when
     * mergeNew is true, and becomes live.
     */
    private void setCurrentFile(String filename, boolean mergeNew)
    {
        AudioCacheMap existingCacheMap = getCacheMap(filename);

        if (existingCacheMap == null) {
            // The new map starts empty; the file's data arrives later through a LOADED reply from
            // the load started just below.
            cacheMap = new AudioCacheMap(
                deleteListener);
            cacheMap.statusListener = statusListener;

            registerCacheMap(filename, cacheMap);

            loadCache(filename);
        }
        else {
            // The listeners are attached so that status changes and deletions in the adopted map
            // reach this service's broadcasts.
            existingCacheMap.deleteListener = deleteListener;
            existingCacheMap.statusListener = statusListener;

            // The merge happens only between distinct objects, so a map is never merged into
            // itself.
            if (mergeNew && cacheMap != null &&
                existingCacheMap != cacheMap) {
                // newly loaded
                existingCacheMap.mergeFrom(cacheMap);
            }

            cacheMap = existingCacheMap;
        }

        currentFile = filename;
    }

    /**
     * True only when a change was recorded strictly after the last confirmed save. Both times
     * start at zero, so a new instance with no changes reports false.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Merges the current map into the map loaded from filename, makes that map live under
     * currentFile's name, deletes filename's file from private storage and drops its registration.
     * It returns false and changes nothing for an empty name, for the current file itself, or when
     * no map is registered under filename. Example: current "b", filename "a" registered: map "a"
     * absorbs "b"'s entries, is registered as "b", and file "a" is deleted and flagged not found.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap deleteMap = getCacheMap(filename);

            if (deleteMap != null) {
                if (deleteMap != null) {
                    deleteMap.deleteListener = deleteListener;
                    deleteMap.statusListener = statusListener;

                    if (deleteMap != cacheMap && cacheMap != null) {
                        deleteMap.mergeFrom(cacheMap);
                    }

                    // From here the object loaded for the other file is the live map; currentFile
                    // keeps its name.
                    cacheMap = deleteMap; // deleteMap: newly loaded

                    registerCacheMap(currentFile, cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory.
                File f = getFileStreamPath(filename);
                String path = f.getAbsolutePath();

                if (f.exists()) {
                    // Deletion runs in a FileDeleteTask; its result is ignored and the method
                    // returns true whatever the task reports.
                    new FileDeleteTask(
                        new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean ok) {
                                // result not used
                            }
                        }).execute(new String[]{path});
                }

                // The not-found flag stops mergeCache from asking for this merge again, even if
                // the delete task fails.
                markNotFound(AudioCacheService.this,
                    filename);

                // Without a registration, a later LOADED merge reply for this name is ignored,
                // because mergeAndDelete needs a registered map.
                registerCacheMap(filename, null);

                return true;
            }
        }
        return false;
    }

    /**
     * Built once and reused, so later calls only change the text and progress of the same
     * notification. It uses the "audio_cache" channel that onCreate creates on Android O and
     * later; ongoing and alert-once settings keep it quiet while progress updates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context ctx = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(ctx, "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Receives the result of deletes done inside AudioCacheMap and turns them into DELETED or
     * ERROR broadcasts. It is attached to every map this service adopts.
     */
    private final AudioCacheMap.DeleteListener deleteListener =
        new AudioCacheMap.DeleteListener() {
            @Override
            public void onDelete(
                String filename, String path, boolean ok) {

                if (ok)
                    broadcastDeleted(filename, path);
                else
                    broadcastError(filename, getString(R.string.unable_to_delete_file, path));
            }
        };

    /**
     * Sends an ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE; used where no file
     * name or message text is at hand.
     */
    final void broadcastError() {
        final Intent ctlIntent =
            new Intent();

        ctlIntent.setAction("com.mivorio.dev821064.app954568.AudioCache.broadcast.ERROR");
        ctlIntent.addCategory(Intent.CATEGORY_DEFAULT);
        ctlIntent.putExtra("com.mivorio.dev821064.app954568.extra.FILE", "");
        broadcastManager.sendBroadcast(ctlIntent);
    }

    /**
     * Saves the live map under filename through startSaver, whether or not anything changed.
     */
    private void save(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts AudioCacheLoader for filename and records it in loadingFile. An empty name, or the
     * file already loading, does nothing. The outcome arrives later at AudioCacheLoaderReceiver as
     * LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {

            final Intent intent = new Intent(this,
                AudioCacheLoader.class);

            intent.putExtra("com.mivorio.dev821064.app954568.extra.FILENAME", filename);

            loadingFile = filename;

            startService(intent);

            // The queued load is now running, so the saver receivers must not start it a second
            // time.
            if (filename.equals(pendingFile)) pendingFile = "";
        }
    }

    /**
     * Announces that the file cached for fromUri at toPath was deleted.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent ctlIntent = new Intent();

        ctlIntent.setAction("com.mivorio.dev821064.app954568.AudioCache.broadcast.DELETED");
        ctlIntent.addCategory(Intent.CATEGORY_DEFAULT);
        ctlIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", fromUri);
        ctlIntent.putExtra("com.mivorio.dev821064.app954568.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(ctlIntent);
    }

    /**
     * True while fromUri is a download started here, or seen starting for the current file, that
     * no finishing reply has yet removed.
     */
    final boolean isActive(String fromUri) {
        return activeSet != null &&
            fromUri != null && activeSet.contains(fromUri);
    }

    /**
     * The set is created on first use, matching the rule that it is null whenever empty.
     */
    private void addActive(String fromUri) {
        if (activeSet == null)
            activeSet = new ArraySet<>();
        activeSet.add(fromUri);
    }

    /**
     * Undoes the increment made by download() when that call ends without starting a
     * FileDownloader. Example: count 1 becomes 0, which saves if changed and calls
     * stopForeground(true), removing the notification; count 3 only becomes 2.
     */
    private void releaseDownload() {
        activeDownloads--;

        if (activeDownloads < 1) {
            activeDownloads = 0;

            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * Handles FileDownloader replies. A reply applies when its AUDIO_CACHE_FILENAME equals
     * currentFile or the live map tracks the URI. It then updates the item status, forwards a
     * matching AudioCache broadcast, updates the progress notification, and on finishing replies
     * for an active download gives back its foreground slot. A download finished for another cache
     * file is also passed to AudioCacheUpdater to be recorded in that file.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {

            final String action = intent.getAction();

            String curFile = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.AUDIO_CACHE_FILENAME");

            // False when the download was requested while another file was current; such replies
            // are still handled when the live map tracks the URI.
            boolean curFileMatch = curFile != null &&
                curFile.equals(currentFile);

            if ("com.mivorio.dev821064.app954568.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (curFileMatch || cacheMap.isTracked(fromUri)) {

                        String toPath = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.TO_PATH");

                        cacheMap.setStatus(fromUri,
                            CacheItem.CacheState.DOWNLOADING);

                        // Only downloads for the current file enter the active set; a tracked URI
                        // from another file changes status without being counted as active.
                        if (curFileMatch) addActive(fromUri);

                        final Intent statusIntent = new Intent();

                        statusIntent.setAction(
                            "com.mivorio.dev821064.app954568.AudioCache.broadcast.DOWNLOADING");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", fromUri);
                        statusIntent.putExtra("com.mivorio.dev821064.app954568.extra.TO_PATH", toPath);

                        broadcastManager.sendBroadcast(statusIntent);
                    }
                }
            }
            if ("com.mivorio.dev821064.app954568.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    // Decides whether this reply gives back one activeDownloads slot.
                    boolean deactivate = false;

                    if (curFileMatch || cacheMap.isTracked(fromUri)) {
                        deactivate = true;

                        String toPath = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.TO_PATH");

                        cacheMap.setDownloaded(fromUri, true);

                        cacheMap.setStatus(fromUri,
                            CacheItem.CacheState.DOWNLOADED);

                        // When the request asked for autoplay, the caller's PendingIntent fires
                        // now; a PendingIntent that was cancelled is ignored.
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent playIntent =
                                intent.getParcelableExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT");

                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // A slot is given back only when the URI matches the current file or is in
                        // the active set, so a tracked URI that was never counted leaves
                        // activeDownloads alone.
                        if (!curFileMatch && !isActive(fromUri)) deactivate = false;

                        // The URI is removed in either case, keeping the set null when empty.
                        if (activeSet != null) {
                            activeSet.remove(fromUri);

                            if (activeSet.isEmpty()) activeSet = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: with two active downloads, finishing one leaves the count at 1
                        // and keeps the notification; finishing the second brings it to 0, saves
                        // if changed and removes the notification.
                        if (deactivate) {
                            // basic balanced count
                            activeDownloads--;

                            if (activeDownloads < 1) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // A download made for another cache file is written into that file by
                    // AudioCacheUpdater, whose SAVED reply goes to AudioCacheUpdaterReceiver. This
                    // runs even when the live map also tracks the URI.
                    if (!curFileMatch) {
                        String toPath = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.TO_PATH");

                        // All three values must be non-empty; otherwise nothing is recorded.
                        if (curFile != null && curFile.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            toPath != null && toPath.length() > 0) {

                            // record the download in the cache file it belongs to
                            final Intent updateIntent = new Intent(
                                "com.mivorio.dev821064.app954568.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);

                            // The updater request copies every extra of the downloader reply,
                            // including AUTOPLAY and AUTOPLAY_INTENT, and then adds the file name,
                            // key and path.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUDIO_CACHE_FILENAME", curFile);
                            updateIntent.putExtra("com.mivorio.dev821064.app954568.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev821064.app954568.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev821064.app954568.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (curFileMatch || cacheMap.isTracked(fromUri)) {

                        // Missing byte counts default to zero.
                        long progress =
                            intent.getLongExtra("com.mivorio.dev821064.app954568.extra.PROGRESS_BYTES", 0L);

                        long total = 0;

                        total = intent.getLongExtra("com.mivorio.dev821064.app954568.extra.TOTAL_BYTES", total);

                        String toPath = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.TO_PATH");

                        String lastName = "";

                        // Uses the last path segment as notification text, trying '/' first and
                        // then '\\'. Example: "/data/cache/a.mp3" gives "a.mp3"; a path without
                        // any separator is used whole, and a null path gives "".
                        if (toPath != null) {
                            int index = toPath.lastIndexOf('/');
                            if (index < 0) index = toPath.lastIndexOf('\\');

                            if (index >= 0)
                                lastName = toPath.substring(index + 1);
                            else
                                lastName = toPath;
                        }

                        // Both byte counts are cast to int for the notification's progress bar.
                        Notification notification =
                            getNotificationBuilder()
                                .setContentText(lastName)
                                .setProgress(
                                    (int) total, (int) progress,
                                    false)
                                .build();

                        // Reuses the id passed to startForeground, so this replaces the foreground
                        // notification rather than adding another one.
                        notificationManager.notify(
                            R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev821064.app954568.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (curFileMatch || cacheMap.isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri,
                            CacheItem.CacheState.CANCELLED);

                        // Same release rule as for DOWNLOADED: only a download counted here gives
                        // back a slot.
                        boolean deactivate = curFileMatch || isActive(fromUri);

                        if (deactivate) {
                            if (activeSet != null) {
                                activeSet.remove(fromUri);

                                if (activeSet.isEmpty()) activeSet = null;
                            }

                            // basic balanced count
                            activeDownloads--;

                            if (activeDownloads < 1) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev821064.app954568.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (curFileMatch || cacheMap.isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        String message =
                            intent.getStringExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");

                        // The downloader's message is forwarded in the FILE extra when present;
                        // otherwise the generic error broadcast is sent.
                        if (message != null && message.length() > 0) {

                            final Intent statusIntent = new Intent();

                            statusIntent.setAction("com.mivorio.dev821064.app954568.AudioCache.broadcast.ERROR");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            statusIntent.putExtra("com.mivorio.dev821064.app954568.extra.FILE", message);

                            broadcastManager.sendBroadcast(statusIntent);
                        }
                        else {
                            broadcastError();
                        }

                        // A failed download gives back its slot under the same rule as a cancelled
                        // one.
                        boolean deactivate = curFileMatch || isActive(fromUri);

                        if (deactivate) {
                            if (activeSet != null) {
                                activeSet.remove(fromUri);

                                if (activeSet.isEmpty()) activeSet = null;
                            }

                            // basic balanced count
                            activeDownloads--;

                            if (activeDownloads < 1) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    } // FileDownloaderReceiver

    /**
     * Receiver fields are non-null exactly while registered; onCreate creates and registers them,
     * and onDestroy unregisters them and sets them back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles AudioCacheUpdater replies for downloads recorded into another cache file. SAVED
     * fires any autoplay intent and broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR each give
     * back the foreground slot when the key is still in the active set.
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev821064.app954568.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.KEY");

                if (key != null && key.length() > 0) {
                    boolean deactivate = false;

                    String toPath = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.PATH");

                    // The autoplay extras come from the downloader reply that was copied into the
                    // updater request.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent playIntent =
                            intent.getParcelableExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT");

                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // Only a key still in the active set gives back a slot, so a download already
                    // released by another reply is not counted twice.
                    if (isActive(key)) {
                        deactivate = true;

                        if (activeSet != null) {
                            activeSet.remove(key);

                            if (activeSet.isEmpty()) activeSet = null;
                        }
                    }

                    // DOWNLOADED is broadcast even when the key was not active.
                    broadcastDownloaded(key, toPath);

                    if (deactivate) {
                        // basic balanced count
                        activeDownloads--;

                        if (activeDownloads < 1) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev821064.app954568.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.KEY");

                if (key != null && key.length() > 0) {
                    // A cancelled update gives back the slot only for an active key; nothing is
                    // broadcast in this case.
                    boolean deactivate = isActive(key);

                    if (deactivate) {
                        if (activeSet != null) {
                            activeSet.remove(key);

                            if (activeSet.isEmpty()) activeSet = null;
                        }

                        // basic balanced count
                        activeDownloads--;

                        if (activeDownloads < 1) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev821064.app954568.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.KEY");

                if (key != null && key.length() > 0) {
                    // A failed update likewise only releases an active key and broadcasts nothing.
                    boolean deactivate = isActive(key);

                    if (deactivate) {
                        if (activeSet != null) {
                            activeSet.remove(key);

                            if (activeSet.isEmpty()) activeSet = null;
                        }

                        // basic balanced count
                        activeDownloads--;

                        if (activeDownloads < 1) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    } // AudioCacheUpdaterReceiver

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Each status change in the live map records the change time, so a later save-if-changed
     * writes it. It also sends STATUS_CHANGE carrying the state's enum name and the URI, then
     * calls outerListener when one is set.
     */
    private AudioCacheControl.StatusListener statusListener =
        new AudioCacheControl.StatusListener() {

            @Override
            public void onStatusChange(String fromUri, CacheItem.CacheState status) {
                lastChangeTime = System.currentTimeMillis();

                final Intent statusIntent = new Intent();
                statusIntent.setAction("com.mivorio.dev821064.app954568.AudioCache.broadcast.STATUS_CHANGE");
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra("com.mivorio.dev821064.app954568.extra.STATUS", status.name());
                statusIntent.putExtra("com.mivorio.dev821064.app954568.extra.FILE", fromUri);
                broadcastManager.sendBroadcast(statusIntent);

                if (outerListener != null) {
                    outerListener.onStatusChange(fromUri, status);
                }
            }
        };

    /**
     * Announces that fromUri is available at toPath.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent ctlIntent = new Intent();

        ctlIntent.setAction("com.mivorio.dev821064.app954568.AudioCache.broadcast.DOWNLOADED");
        ctlIntent.addCategory(Intent.CATEGORY_DEFAULT);
        ctlIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", fromUri);
        ctlIntent.putExtra("com.mivorio.dev821064.app954568.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(ctlIntent);
    }

    /**
     * Unlike broadcastError(), this carries the URI in FILE and a message text in ERROR_MESSAGE.
     */
    final void broadcastError(String fromUri, String message) {
        final Intent ctlIntent = new Intent();

        ctlIntent.setAction("com.mivorio.dev821064.app954568.AudioCache.broadcast.ERROR");
        ctlIntent.addCategory(Intent.CATEGORY_DEFAULT);
        ctlIntent.putExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE", message);
        ctlIntent.putExtra("com.mivorio.dev821064.app954568.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(ctlIntent);
    }

    /**
     * Sets up the broadcast bus and notification manager, creates the low-importance "audio_cache"
     * channel on Android O and later, makes sure a live map with the status listener exists, and
     * registers the four receivers with the actions each one handles. Every other method relies on
     * broadcastManager, so this must run before any request is served.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
            (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; older versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already creates a map; it is replaced here when null or the shared
        // EMPTY instance, so the listener is not attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(
                deleteListener);
        }

        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {

            IntentFilter inFilter =
                new IntentFilter("com.mivorio.dev821064.app954568.FileDownloader.broadcast.DOWNLOADED");
            inFilter.addAction("com.mivorio.dev821064.app954568.FileDownloader.broadcast.DOWNLOADING");
            inFilter.addAction("com.mivorio.dev821064.app954568.FileDownloader.broadcast.PROGRESS");
            inFilter.addAction("com.mivorio.dev821064.app954568.FileDownloader.broadcast.CANCELLED");
            inFilter.addAction("com.mivorio.dev821064.app954568.FileDownloader.broadcast.ERROR");
            inFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, inFilter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter inFilter =
                new IntentFilter("com.mivorio.dev821064.app954568.AudioCacheSaver.broadcast.SAVED");
            inFilter.addAction("com.mivorio.dev821064.app954568.AudioCacheSaver.broadcast.CANCELLED");
            inFilter.addAction("com.mivorio.dev821064.app954568.AudioCacheSaver.broadcast.ERROR");
            inFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, inFilter);

                // No save is in flight when the saver receiver starts listening.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter inFilter =
                new IntentFilter("com.mivorio.dev821064.app954568.AudioCacheLoader.broadcast.LOADED");
            inFilter.addAction("com.mivorio.dev821064.app954568.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            inFilter.addAction("com.mivorio.dev821064.app954568.AudioCacheLoader.broadcast.CANCELLED");
            inFilter.addAction("com.mivorio.dev821064.app954568.AudioCacheLoader.broadcast.ERROR");
            inFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, inFilter);

                // No load is in flight when the loader receiver starts listening.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {

            IntentFilter inFilter =
                new IntentFilter("com.mivorio.dev821064.app954568.AudioCacheUpdater.broadcast.SAVED");
            inFilter.addAction("com.mivorio.dev821064.app954568.AudioCacheUpdater.broadcast.CANCELLED");
            inFilter.addAction("com.mivorio.dev821064.app954568.AudioCacheUpdater.broadcast.ERROR");
            inFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, inFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unregisters the receivers and clears the in-flight markers, starts a final save when there
     * are unsaved changes, then detaches the listeners and drops the live map, so the control
     * methods return their defaults from then on. The save must come before cacheMap is set to
     * null, because startSaver passes cacheMap to the saver. The saver's reply is no longer
     * received by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Because savingFile was cleared just above, startSaver does not skip this save as a
        // duplicate.
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START only keeps the service started. SAVE_CACHE and
     * LOAD_CACHE use currentFile when FILENAME is missing or empty. SET_ITEM is ignored, DOWNLOAD
     * and DELETE go to download() and deleteCache(). START_NOT_STICKY means the system does not
     * recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        String filename;

        if (action.equals("com.mivorio.dev821064.app954568.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev821064.app954568.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.FILENAME");

            if (filename == null || filename.length() == 0)
                filename = currentFile;

            if (filename != null && filename.length() > 0) {
                // With ONLY_IF_CHANGED, the save runs only when isChanged reports changes; without
                // it, the save always starts.
                if (intent.getBooleanExtra("com.mivorio.dev821064.app954568.extra.ONLY_IF_CHANGED", false)) {
                    // poss. unchanged...
                    if (isChanged())
                        save(filename);
                }
                else
                    save(filename);
            }
        }
        else if (action.equals("com.mivorio.dev821064.app954568.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.FILENAME");

            if (filename == null || filename.length() == 0)
                filename = currentFile;

            if (filename != null && filename.length() > 0)
                loadCache(filename);
        }
        else if (action.equals("com.mivorio.dev821064.app954568.AudioCache.action.SET_ITEM")) {

            // ignore
        }
        else if (action.equals("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD")) {

            String fromUri = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev821064.app954568.extra.OVERWRITE", false);

            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);

            PendingIntent playIntent =
                intent.getParcelableExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, playIntent);
        }
        else if (action.equals("com.mivorio.dev821064.app954568.AudioCache.action.DELETE")) {

            String fromUri = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.FROM_URI");

            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    } // onStartCommand

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a fresh ServiceBinder wrapping this service, through which clients use
        // the AudioCacheControl methods.
        return new ServiceBinder<>(this);
    }

    /**
     * Optional listener called after each STATUS_CHANGE broadcast; null means no call.
     */
    private AudioCacheControl.StatusListener outerListener;
    /**
     * Live map of the current file. setCurrentFile and mergeAndDelete replace it, and onDestroy
     * sets it to null, which is why the control methods below check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    @Override
    public final void setProgress(String fromUri, int progress) {
        // Does nothing once the service has been destroyed and the live map cleared.
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(fromUri, downloaded);
    }

    @Override
    public final String getPath(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getPath(fromUri);
        // Returns an empty path when there is no live map.
        return "";
    }

    /**
     * Resolves a CacheItem file name to a path: an absolute name as it is, a bare one inside the
     * cache directory.
     */
    public final String getCachePath(String fileName) {
        // Example: "a.mp3" becomes the cache directory joined with "a.mp3", while "/sdcard/a.mp3"
        // is returned unchanged; without a live map the name is also returned unchanged.
        if (cacheMap != null && !new File(fileName).isAbsolute())
            return new File(cacheMap.getDirectory(), fileName).getPath();
        return fileName;
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cacheMap != null)
            return cacheMap.isCached(fromUri);
        // Reports false when there is no live map.
        return false;
    }

    @Override
    public final boolean isTracked(String fromUri) {
        if (cacheMap != null)
            return cacheMap.isTracked(fromUri);
        return false;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getItem(fromUri);
        // Returns CacheItem.empty() rather than null when there is no live map.
        return CacheItem.empty();
    }

    /**
     * Switches the live map to filename; the same name as currentFile does nothing. With no
     * current file, filename is adopted and the live map is merged into it. Otherwise the current
     * map is registered under its own name and saved, then filename is selected without merging,
     * so each file keeps its own entries. Example: current "a", select "b": "a" is saved, then "b"
     * becomes current from its registered map or from a new load.
     */
    @Override
    public final void selectFile(String filename) {

        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) return;

                if (currentFile != null && currentFile.length() > 0) {
                    final String curFilename = currentFile;

                    final AudioCacheMap cacheMap1 = cacheMap;
                    // Registering before the save lets the saver find this map by name even after
                    // the live map has moved on to the next file.
                    registerCacheMap(curFilename, cacheMap1);

                    save(curFilename);
                }
                else {
                    setCurrentFile(filename, true);
                    return;
                }
            }

            setCurrentFile(filename, false);
        }
    }

    /**
     * Asks AudioCacheLoader to load filename with MERGE_AND_DELETE set; AudioCacheLoaderReceiver
     * then merges it with the current data and deletes the file. The request is skipped when the
     * file is flagged not found or is the current file. It does not touch loadingFile, so it can
     * run alongside a normal load.
     */
    @Override
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean forget = false;

            if (filename.length() > 0) {
                final SharedPreferences prefs =
                    getSharedPreferences(DB_NAME, MODE_PRIVATE);
                if (prefs != null) {
                    String prefName = DB_NOTFOUND + filename;
                    forget = prefs.getBoolean(prefName, false);
                }
            }

            if (!forget && !filename.equals(currentFile)) {

                final Intent intent = new Intent(this,
                    AudioCacheLoader.class);

                intent.putExtra("com.mivorio.dev821064.app954568.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev821064.app954568.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * Returns true when the URI is already active, already cached with its file present, or a
     * FileDownloader was started; false otherwise. Each call past the active check adds one to
     * activeDownloads and enters foreground, and every path that starts no download gives that
     * slot back through releaseDownload.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {

        // An active URI returns true without being counted again, so one URI holds at most one
        // slot.
        if (isActive(fromUri)) return true; // already downloading

        Notification notification =
            getNotificationBuilder()
                .setContentText("")
                .build();

        activeDownloads++;

        // Entering foreground with the shared notification id pairs with the stopForeground call
        // made once the count drops back to zero.
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);

                // A cached item whose file is gone falls through and is downloaded again.
                boolean exists = new File(toPath).exists();

                if (exists) {
                    cacheMap.setStatus(fromUri,
                        CacheItem.CacheState.READY);

                    final Intent statusIntent = new Intent();

                    statusIntent.setAction(
                        "com.mivorio.dev821064.app954568.AudioCache.broadcast.ALREADY_IN_CACHE");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", fromUri);
                    statusIntent.putExtra("com.mivorio.dev821064.app954568.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(statusIntent);

                    releaseDownload();

                    return true;
                }
            }

            // With automatic caching off, nothing is downloaded; the slot is released at the end
            // and false is returned.
            if (CacheSettings.isAutoCacheEnabled()) {
                cacheMap.setStatus(fromUri,
                    CacheItem.CacheState.QUEUED);

                File cacheDir = new File(cacheMap.getDirectory());

                // Ensures the cache directory exists before the downloader writes into it.
                cacheDir.mkdirs();

                String toPath = cacheMap.getTempPath(fromUri);

                // The item's path points at the temporary location the downloader writes to.
                cacheMap.setPath(fromUri, toPath);

                final Intent srvIntent = new Intent(this,
                    FileDownloader.class);

                srvIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", fromUri);
                srvIntent.putExtra("com.mivorio.dev821064.app954568.extra.TO_PATH", cacheMap.getPath(fromUri));
                srvIntent.putExtra("com.mivorio.dev821064.app954568.extra.ACCEPT_HEADER", "audio/*");

                srvIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", autoPlay);

                // The current file name travels with the request, so replies can be matched to it
                // and a download finished after a file switch is still recorded in this file
                // through AudioCacheUpdater.
                srvIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUDIO_CACHE_FILENAME", currentFile);

                srvIntent.putExtra("com.mivorio.dev821064.app954568.extra.TIMESTAMP",
                    System.currentTimeMillis());

                if (autoPlayIntent != null) {
                    srvIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT",
                        autoPlayIntent);
                }

                srvIntent.putExtra("com.mivorio.dev821064.app954568.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                srvIntent.putStringArrayListExtra("com.mivorio.dev821064.app954568.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(srvIntent);

                // The URI becomes active right away, so a repeated download() call for it returns
                // early without counting twice.
                addActive(fromUri);

                return true;
            }
        }
        releaseDownload();
        return false;
    }

    @Override
    public final boolean download(String fileUri) {

        return download(fileUri, false, false, null);
    }

    /**
     * Sends CANCEL to FileDownloader only while the item is QUEUED or DOWNLOADING; status, active
     * set and counter change later, when the CANCELLED reply arrives at FileDownloaderReceiver.
     */
    @Override
    public final void cancelDownload(String fileUri) {
        if (cacheMap != null && fileUri != null && fileUri.length() > 0) {

            CacheItem.CacheState status = cacheMap.getStatus(fileUri);

            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {

                final Intent intent = new Intent("com.mivorio.dev821064.app954568.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", fileUri);
                intent.putExtra("com.mivorio.dev821064.app954568.extra.TIMESTAMP",
                    System.currentTimeMillis());

                intent.putExtra("com.mivorio.dev821064.app954568.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(intent);
            }
        }
    }

    /**
     * Returns true only when automatic caching is enabled and the item is cached. An existing file
     * is deleted asynchronously, and the item is reset, with DELETED or ERROR broadcast, when the
     * task reports back. A missing file resets the item at once to not downloaded and READY
     * without a broadcast. An empty path still returns true and changes nothing.
     */
    @Override
    public final boolean deleteCache(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 &&
            CacheSettings.isAutoCacheEnabled() && cacheMap.isCached(fromUri)) {

            final String path = cacheMap.getPath(fromUri);

            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(
                        new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean ok) {
                                // Runs when the delete task finishes, and uses the live cacheMap
                                // field as it is at that moment.
                                if (ok) {
                                    cacheMap.setDownloaded(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                                    broadcastDeleted(fromUri, path);
                                }
                                else {
                                    broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(new String[]{path});
                    return true;
                }
                else {
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

}
