/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in the
 * volatile status field and in private shared preferences, so the static isLoading, isExpanding
 * and isSavingOrExpanding checks can read progress from any ContextWrapper. A successfully loaded
 * or expanded playlist is kept in the static currentPlaylist, which later expand and save requests
 * work on, so a load or a setCurrentPlaylist call has to come first. Cancel requests are acted on
 * in onStartCommand on the main thread, which flags the loader and expander that the worker thread
 * checks after each phase.
 */
package com.mivorio.dev821064.app954568;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This helper class extends {@link android.app.IntentService} to help managing Playlists.
 * This involves loading, saving, and expanding them in a background thread.
 */
public class Audio515797_PlaylistManager extends IntentService {
    // Actions
    private static final String BASE_ACTION_PREFIX = getPrefix();
    /**
     * Actions and broadcasts share the same prefix from getPrefix(), so the action names become
     * e.g. "com.mivorio.dev821064.app954568.Audio515797.PlaylistManager.action.LOAD".
     */
    private static final String ACTION_LOAD = BASE_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = BASE_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = BASE_ACTION_PREFIX + "action.SAVE";
    /**
     * Acted on in onStartCommand before the intent is queued, not in onHandleIntent, so it can
     * interrupt a request the worker is already running.
     */
    private static final String ACTION_CANCEL = BASE_ACTION_PREFIX + "action.CANCEL";

    // Broadcast actions
    private static final String BASE_BROADCAST_PREFIX = getPrefix();
    /**
     * Every broadcast below carries CATEGORY_DEFAULT and goes through the LocalBroadcastManager,
     * so a receiver's IntentFilter must be registered with that manager and list that category to
     * match.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BASE_BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BASE_BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BASE_BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BASE_BROADCAST_PREFIX + "broadcast.ERROR";

    // Name of the shared preferences holding the last status
    private static final String PREFS_NAME = "com.mivorio.dev821064.app954568.Audio515797.PlaylistManager";

    /**
     * Public extra keys for callers building requests; the four *_RES_ID extras name string-array
     * resources that are read during expansion.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME";
    /**
     * Load requests without this extra fall back to a one-day maximum age (86,400,000 ms); zero or
     * a negative value turns the staleness check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carried on error and not-loaded broadcasts as the name of the PlaylistStatus that explains
     * the outcome.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS";

    // A handle to LocalBroadcastManager.
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status set here; broadcastError and the not-loaded broadcast read
     * it, so setStatus has to run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    static private Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these as
     * cancelled while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio515797_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio515797_PlaylistManager");
    }

    /**
     * Builds an explicit load request; the zero max age makes loadPlaylist skip the staleness
     * check entirely.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent localIntent =
                new Intent(ACTION_LOAD, null, packageContext,
                        Audio515797_PlaylistManager.class);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No maximum age
        return localIntent;
    }

    /**
     * Opens the file, checks its age against maxAgeMillisecs and reads it only when fresh; every
     * path other than a successful read returns null and leaves the reason in status for
     * onHandleIntent to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadStart = System.currentTimeMillis();
                loader.open(this, filename);
                // Returns null. A failed open sets ERROR_LOADING; a cancelled one leaves LOADING and
                // onHandleIntent then looks at loader.isCancelled().
                if (!loader.isCancelled() && loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed()) return playlist;
                // Age runs from the file's stored timestamp to the moment loading began; e.g.
                // loadStart 90,000,000 and timestamp 2,000,000 give 88,000,000 ms, which exceeds
                // the one-day default of 86,400,000 and marks the playlist STALE.
                long age =  loadStart - loader.timestamp;
                // A negative age, where the stored timestamp is later than loadStart, is also
                // treated as stale, but only when a positive maximum age is set.
                if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts the load.
                    AudioService.playlistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of the IOException handler because FileNotFoundException is its
                // subclass, so a missing file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works even when no service
     * instance exists; with no stored value it returns UNKNOWN, and Enum.valueOf throws on a
     * stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Called during static initialisation for both the action and broadcast prefixes, so it must
     * not depend on instance state.
     */
    public static String getPrefix() {
        return "com.mivorio.dev821064.app954568.Audio515797" + ".PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only when both a playlist and a non-empty filename are given; otherwise, or when
     * writing throws IOException, it falls through to ERROR_SAVING and an error broadcast carrying
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename !=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy and a cancel request see the save loader;
            // onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the stored status is already updated when another
     * component calls getStatus right after this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers set the failing status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast Intent
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Goes through the persisted status, so it reflects the latest setStatus made by any instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        // EXPANDING counts as loading here as well.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any request reaches onHandleIntent, since every result is sent through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so an in-progress save keeps going;
        // pending or running loads and expansions are marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method stops the service when a cancel intent is received
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent, so a cancel takes effect while
        // the worker is still busy with an earlier request; the cancel intent itself still reaches
        // onHandleIntent, where it does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // When the resulting onDestroy runs, it repeats the cancellation for any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a rejected request
                // briefly reports as loading.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                // Don't load playlist without filename
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Stop here if loading or expanding was cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast Intent
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers can fetch the playlist with
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast Intent
                        Intent broadcastIntent = new Intent();
                        // Reached for a STALE, NOT_FOUND or failed load; the status extra tells
                        // receivers which.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last load or setCurrentPlaylist; with
                // none, the request ends in ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Missing extras default to resource id 0, so callers must supply all four
                    // array ids for getStringArray to find them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving also needs the flag; a null filename still passes this test, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // A cancel received before expansion starts ends the request here without
                    // reading any resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder gets the source playlist's id, title and metadata, then
                            // the four arrays through addTracks, and build() yields the expanded
                            // playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.album = playlist.album;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancelled or failed to expand
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers and later save requests get the expanded tracks.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving moves the status on to SAVED or ERROR_SAVING, so EXPANDED is the
                        // final status only when no save is requested.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Intent handled in onStartCommand
            }
        }
    }
}
