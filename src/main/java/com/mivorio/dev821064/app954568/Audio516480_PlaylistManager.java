/*
 * Runs load, expand and save requests for a single process-wide playlist as an IntentService, so
 * each request intent is handled in turn on one worker thread and its outcome goes out as a local
 * broadcast. Every step records its status twice: in a volatile field for this instance, and in
 * private SharedPreferences so the static helpers can report it to other components. The static
 * current playlist is shared state: a successful load or expand replaces it, and a save writes it
 * out. Cancel intents take effect in onStartCommand on the main thread, because queued intents
 * wait behind the running one. An expand can chain straight into a save when asked.
 */
package com.mivorio.dev821064.app954568;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the current playlist on a worker thread and reports
 * the outcome through local broadcasts.
 */
public class Audio516480_PlaylistManager extends IntentService {
    /**
     * Request actions; onHandleIntent matches the first three, and onStartCommand acts on the
     * cancel action.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev821064.app954568.Audio516480.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev821064.app954568.Audio516480.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev821064.app954568.Audio516480.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev821064.app954568.Audio516480.PlaylistManager.action.CANCEL";

    /**
     * The four resource-id extras name string arrays read with getIntExtra, defaulting to 0 when
     * absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS";

    /**
     * Broadcast actions sent through the local broadcast manager; ACTION_ERROR always carries the
     * status name, plus the filename or playlist id when known.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev821064.app954568.Audio516480.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev821064.app954568.Audio516480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev821064.app954568.Audio516480.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev821064.app954568.Audio516480.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev821064.app954568.Audio516480.PlaylistManager.broadcast.ERROR";

    /**
     * Also serves as the base of getActionPrefix, and every broadcast action above begins with
     * that prefix.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev821064.app954568.Audio516480.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";

    /**
     * Shared by every instance and every thread in the process, and read and written without
     * locking.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onStartCommand on the main thread and read on the worker thread. It is only ever set
     * to true, so once set, later load and expand requests handled by this instance report
     * cancellation.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the persisted status; broadcasts read their status from here, so setStatus must run
     * before any broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reused for both loading and saving; onDestroy checks status so that a save in progress is
     * not cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    public Audio516480_PlaylistManager() {
        super("Audio516480_PlaylistManager");
    }

    /*
     * Creates an intent to load a playlist, accepting a cached copy of any age.
     * @param context Context in which the playlist manager service is running.
     * @param filename File from which the playlist is to be loaded.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
                null, context, Audio516480_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 skips the age test in loadPlaylist, which only applies when maxAge > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Reads the committed preference rather than an instance field, so callers that have no
     * reference to the running service still get the latest status; UNKNOWN is returned when
     * nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
            res = PlaylistStatus.valueOf(
                    prefs.getString(PLAYLIST_MANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return res;
    }

    /**
     * Receivers can match every broadcast of this service by this prefix.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_PREFS + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Expanding counts as saving because an expand request can end in savePlaylist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast depends on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * If this service is killed, but either is saving a playlist,
     * then allow the save to complete, otherwise cancel it.
     * Cancel any expanding operation too.
     */
    @Override
    public void onDestroy() {
        if ( status != PlaylistStatus.SAVING ) {
            if ( loader != null &&
                    (loader.isPending() || loader.isRunning()) ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ( expander != null &&
                (expander.isPending() || expander.isRunning()) ){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day in milliseconds is the default when the extra is missing;
                // createLoadIntent always supplies 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = null;
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load, because onStartCommand may cancel
                    // the loader while it reads; in that case even a loaded playlist is discarded.
                    if ( (cancelled) ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is replaced before the broadcast, so a receiver
                                // calling getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status extra holds whatever loadPlaylist left behind: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Reached when the filename is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlist_id = null;
                // A local copy keeps this expansion working on one playlist even if
                // setCurrentPlaylist runs on another thread meanwhile.
                Playlist current = currentPlaylist;
                if (current != null) {
                    playlist_id = current.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // False when the extra is absent or the filename is empty; a null filename
                    // passes here, and savePlaylist then reports ERROR_SAVING.
                    final boolean needsSave = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else {
                        if (current != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Kept in a field so onStartCommand and onDestroy can cancel it
                                // while it runs; the current playlist's metadata is copied onto
                                // it.
                                expander = new Playlist.PlaylistExpander(
                                        current.id,
                                        current.title);
                                if (expander != null) {
                                    // The four arrays are passed to addTracks in this order.
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.author = current.author;
                                    expander.album = current.album;
                                    expander.description = current.description;
                                    expander.artwork = current.artwork;
                                    playlist = expander.addTracks(files, titles,
                                            descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // The checks run in order: an early cancel was already broadcast, a cancel
                    // during expansion is reported next, and only then does a built playlist count
                    // as success.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(current);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners receive
                        // EXPANDED before SAVED.
                        if (needsSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    // No current playlist exists to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or an empty filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when its status ends as FRESH, otherwise null with the reason left
     * in status. With maxAge 86400000 and a file timestamp two days old, age is 172800000, which
     * is greater than maxAge, so the result is STALE; a timestamp in the future gives a negative
     * age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist res = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening, so the age is measured from the start of the
                // request.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.isFailed()){
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - loader.timestamp;
                    if ( maxAge > 0l && (age < 0l || age > maxAge) ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        res = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(res);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return res;
    }

    /**
     * Wraps the playlist in a new loader, which replaces the loader field; the SAVING status then
     * keeps onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( playlist != null &&
                filename != null &&
                !"".equals(filename) ) {
            // Set again here because the expand path calls this method directly, after status has
            // already become EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first, then commit writes the preference synchronously, so readStatus on
     * any thread sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MANAGER_PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status name comes from the field, so callers call setStatus first.
     */
    private void broadcastError(String filename,
                                String playlist_id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread even while onHandleIntent is busy, so a cancel acts at once
        // instead of waiting in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if ( loader != null ) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( expander != null ){
                    expander.cancel();
                }
                // Stopping the service also drops queued requests that have not started.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
