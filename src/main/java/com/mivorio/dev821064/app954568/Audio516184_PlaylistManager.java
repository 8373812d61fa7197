/*
 * Loads, expands and saves a playlist on the IntentService worker thread, which handles queued
 * intents one at a time, and reports each outcome as a local broadcast whose action begins with
 * getActionPrefix. Each phase records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences under "STATUS", so other components can poll it through the static getStatus
 * helpers. The current playlist lives in a static field: LOAD stores it, EXPAND reads it and
 * replaces it with the expanded version, and SAVE writes it out, so EXPAND and SAVE fail with an
 * error broadcast while it is null. CANCEL is acted on in onStartCommand on the main thread, which
 * marks the running loader and expander cancelled; onHandleIntent checks those flags after the
 * work returns.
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

public class Audio516184_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread but cancelled from onStartCommand and onDestroy on the main
     * thread, hence volatile; holds the loader of the most recent load or save.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander of the most recent EXPAND, cancelled from the main thread in the same way as
     * loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so LOAD and EXPAND intents still queued on
     * this instance are also reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError reads it and onDestroy uses it to
     * leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist survives between intents and service instances in the same process.
     */
    private static Playlist loadedPlaylist;

    /**
     * Writes the playlist through a loader built around it, then broadcasts PLAYLIST_SAVED with
     * the filename; a null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Send a broadcast message
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps the shared failure tail below from overwriting SAVED with
                // ERROR_SAVING.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null when the load is cancelled, the loader reports an error, the file is stale, or
     * an exception is thrown. On cancel the status is left as the caller set it; a loader error
     * without an exception sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            // Open the file and read the playlist into memory
            PlaylistStatus errorStatus = null;
            try {
                // Taken before open, so time spent opening the file does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long fileAgeMillis = now - loader.timestamp;
                    // A max age of zero or less disables the check; otherwise a negative age
                    // (timestamp in the future) also counts as stale. Example: max 86400000 and a
                    // file written 90000000 ms ago gives STALE and a null result.
                    if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist and
                        // broadcasts it.
                        AudioService.playlistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException ex) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (null != errorStatus) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously, so a getStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev821064.app954568.Audio516184.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so every caller sets the failure status first; filename and
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by every action this service accepts and every broadcast it sends, so receivers must
     * build their filters from it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev821064.app954568.Audio516184.PlaylistManager.";
    }

    public Audio516184_PlaylistManager() {
        super("Audio516184_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /* package */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio516184_PlaylistManager.loadedPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio516184_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so loads started this way
        // accept a file of any age.
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Gives UNKNOWN until setStatus has run at least once, because the key is only written there.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev821064.app954568.Audio516184.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * EXPANDING counts here and in isSavingOrExpanding, since an expand can end in savePlaylist
     * when SAVE_AFTER_EXPANDING is set.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so broadcastManager is ready for every send
        // below.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Attempt to cancel any on-going operations gracefully
        // A SAVING operation is not interrupted
        if (status != PlaylistStatus.SAVING) {
            if (null != loader) {
                // Only a pending or running loader is marked, so a finished loader keeps its own
                // final state.
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (null != expander) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while a LOAD or EXPAND is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL intents are still passed on and queued; onHandleIntent then ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread; the LOAD, EXPAND and SAVE branches each end with exactly one
     * status change followed by a broadcast, apart from the SAVE that follows a successful EXPAND.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Set before the filename is checked, so pollers see LOADING even for a request
                // that then fails with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");
                // The default age limit applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (null != filename && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result: a playlist read before the cancel arrived
                    // is discarded and never stored.
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        if (null != playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver calling
                            // getLoadedPlaylist gets this playlist.
                            setLoadedPlaylist(playlist);
                            broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Not cancelled, but no playlist was loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND,
                        // so receivers can tell why nothing was loaded.
                        broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty filename; loadPlaylist is not called.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getLoadedPlaylist();
                String id = null;
                if (null != playlist) {
                    id = playlist.id;
                    // Resource ids default to 0 when the extras are missing.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving, but a null one passes this test and is
                    // then rejected by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    final Playlist expandedPlaylist;
                    // A cancel already received stops the expand before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (null != playlist) {
                        Resources res = getResources();
                        if (null != res) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (null != expander) {
                                // The four arrays are handed to addTracks together as parallel
                                // per-track lists.
                                String[] trackFilenames = res.getStringArray(filesResId);
                                String[] trackTitles = res.getStringArray(titlesResId);
                                String[] trackDescriptions = res.getStringArray(descrResId);
                                String[] trackTypes = res.getStringArray(typesResId);
                                // copy source info into the expanded version
                                expander.author = playlist.author;
                                expander.album = playlist.album;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.addTracks(trackFilenames, trackTitles, trackDescriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Checked after build, so a cancel that landed during addTracks or build
                    // discards the result and keeps the unexpanded playlist stored.
                    if (null != expander) {
                        if (expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, id);
                            return;
                        }
                    }
                    // Order matters: EXPANDED is set and the expanded playlist stored and
                    // broadcast before any save, after which status moves on to SAVING and then
                    // SAVED or ERROR_SAVING.
                    if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(playlist);
                        if (null != expandedPlaylist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever the static field holds; with nothing loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Nothing to do here, actual cancel handling happens in onStartCommand(...)
            }
        }
    }
}
