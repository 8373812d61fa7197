/*
 * Runs playlist requests on the IntentService worker thread: load a playlist from a file, expand
 * the current playlist with tracks taken from string-array resources, save it, or cancel.
 * onHandleIntent dispatches on the intent action, calls loadPlaylist or savePlaylist, and reports
 * each outcome as a local broadcast carrying filename, playlist id or status extras. Every status
 * change goes through setStatus, which keeps it in a volatile field and also commits it to private
 * shared preferences, so the static getStatus and is... helpers can read it from other components.
 * The loaded or expanded playlist lives in a static field shared through getCurrentPlaylist and
 * setCurrentPlaylist, and EXPAND fails unless something has set it. Cancellation arrives through
 * onStartCommand on the main thread, which flags the volatile fields while a request may still be
 * running.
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

public class Audio515968_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names use this longer prefix, and extras use the shorter EXTRA_PREFIX,
     * so the two sets of keys never share a prefix.
     */
    private static final String INTENT_ACTION_PREFIX = "com.mivorio.dev821064.app954568.Audio515968.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev821064.app954568.PlaylistManager.";

    static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
     * each one is sent with CATEGORY_DEFAULT.
     */
    static final String BROADCAST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Resource ids of the four string arrays read by EXPAND; all four are passed together to
     * addTracks.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Age limit in milliseconds; a value of 0 or less turns the staleness check in loadPlaylist
     * off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Static, so it outlives each service instance: IntentService stops itself once its queue is
     * empty, but the playlist stays available for getCurrentPlaylist and for a later EXPAND or
     * SAVE.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * setStatus keeps the preferences copy in step with it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy can cancel the work
     * from the main thread while onHandleIntent is still running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent in onStartCommand, then checked after a load and before an expansion
     * starts.
     */
    private volatile boolean cancelled;

    public Audio515968_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio515968_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD request with maxAge 0, so the file is accepted whatever its age instead of
     * falling back to the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio515968_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file opens cleanly and is fresh enough, and returns null
     * for every other outcome. The reason for a null result is left in status as ERROR_LOADING,
     * STALE or NOT_FOUND, for onHandleIntent to put into BROADCAST_NOT_LOADED.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = this.loader;
        if (loader != null) {
            try {
                // The clock is read before open, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                // A cancelled load sets no status here. The caller decides what to
                // report.
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    // Loading was cancelled or resulted in an error
                    if (!this.loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with maxAge 86,400,000 (one day) and a file stamped 90,000,000 ms
                    // ago, age exceeds maxAge and the result is STALE. A negative age, meaning a
                    // timestamp later than now, also counts as stale.
                    long age = now - this.loader.timestamp;
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        // Playlist exists but is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Load found and recent enough
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent stores currentPlaylist
                        // and sends BROADCAST_LOADED.
                        AudioService.playlistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // No such file
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Attempted load failed
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last committed by setStatus and returns UNKNOWN when none has been stored
     * yet. It needs only a context, so callers can query it without a reference to the service.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev821064.app954568.Audio515968.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return INTENT_ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Shared by SAVE and by EXPAND with save-after-expanding. A null playlist or a null or empty
     * filename ends in ERROR_SAVING and an error broadcast, and no write is attempted.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader is built around the playlist for writing. Storing it in this.loader makes it
        // visible to onDestroy, which leaves it alone while status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BROADCAST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSavedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously on the worker thread, so any getStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev821064.app954568.Audio515968.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", this.status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name as EXTRA_STATUS, so callers must run setStatus
     * first to report the right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent stoppingIntent = new Intent();
        stoppingIntent.setAction(BROADCAST_ERROR);
        stoppingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        stoppingIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (null != filename) {
            stoppingIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            stoppingIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(stoppingIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers compare the persisted status rather than the instance field, so they answer
     * without a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before onHandleIntent runs, since every outcome is reported through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not touched. In any other state, a pending or
        // running load is marked CANCELLED directly through its state field.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        final String action = intent.getAction();

        // Order: LOADING is stored first and an empty filename fails at once. loadPlaylist then
        // runs and cancellation is checked, and only then is BROADCAST_LOADED or
        // BROADCAST_NOT_LOADED sent.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, when the extra is
            // absent.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Checked after the load because onStartCommand can cancel it from the main thread at
            // any moment. A cancelled load is reported as CANCELLED_LOADING even if a playlist was
            // read.
            if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (null != playlist) {
                if (null != playlist) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(BROADCAST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static current playlist is replaced only on success, so a load that
                    // fails keeps the previous one.
                    currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            } else {
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is whatever loadPlaylist left behind, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why nothing was loaded.
                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            }
            return;
        }

        // Works on the static currentPlaylist. With none set, it ends in ERROR_EXPANDING and an
        // error broadcast that carries neither filename nor id.
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist sourcePlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            String sourceId = null;

            if (null != sourcePlaylist) {
                sourceId = sourcePlaylist.id;
                // All four ids must be supplied: a missing extra gives 0, and
                // Resources.getStringArray throws Resources.NotFoundException for that id.
                final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty filename; a null filename passes this
                // test and is then rejected in savePlaylist.
                boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before expansion started skips all resource reads.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (null != sourcePlaylist) {
                    Resources resources = getResources();
                    if (null != resources) {
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (this.expander != null) {
                            final String[] trackFiles = resources.getStringArray(files);
                            final String[] trackTitles = resources.getStringArray(titles);
                            final String[] trackDescriptions = resources.getStringArray(descriptions);
                            final String[] trackTypes = resources.getStringArray(types);

                            // The expander starts from the source playlist's metadata. The
                            // resource arrays are passed to addTracks afterwards.
                            this.expander.author = sourcePlaylist.author;
                            this.expander.album = sourcePlaylist.album;
                            this.expander.description = sourcePlaylist.description;
                            this.expander.artwork = sourcePlaylist.artwork;
                            // The new playlist takes the source's id and title through the
                            // constructor and its other metadata from the fields set above, plus
                            // the tracks from the four arrays.
                            expandedPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during addTracks or build overrides any result, and the expanded
                // playlist is discarded.
                if (null != this.expander && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                    return;
                }

                if (null != expandedPlaylist ) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the source playlist, not the expanded one.
                    AudioService.playlistExpanded(sourcePlaylist);

                    if (null != expandedPlaylist) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current before the broadcast, so receivers
                        // calling getCurrentPlaylist get the new one.
                        currentPlaylist = expandedPlaylist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }

                    // The save runs after the EXPANDED broadcast, and its SAVING, then SAVED or
                    // ERROR_SAVING status replaces EXPANDED.
                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourceId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            return;
        }

        if (ACTION_SAVE.equals(action)) {
            // SAVING is stored here as well as in savePlaylist, so it is already visible before
            // the inputs are checked.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
            return;
        }

        // The cancel work itself happens in onStartCommand; when this queued intent is reached
        // there is nothing left to do.
        if (ACTION_CANCEL.equals(action)) {
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }

            // stopSelf asks the service to stop, which leads to onDestroy and its own cancel
            // checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
