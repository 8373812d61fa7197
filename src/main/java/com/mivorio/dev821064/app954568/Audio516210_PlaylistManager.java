/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step moves a PlaylistStatus that
 * setStatus keeps both in a field and in shared preferences, so the static status queries can read
 * it from any component. A loaded or expanded playlist is kept in a static field that EXPAND later
 * reads, so an EXPAND needs a prior LOAD or setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread by flagging the volatile loader and expander, which the worker
 * checks after each stage.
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

public class Audio516210_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives this service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist callers; it is written by a successful load or expand and by
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Sends a max age of 0, which makes loadPlaylist skip the staleness check so the file is read
     * whatever its timestamp; senders that leave the extra out get the 24-hour default in
     * onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.action.LOAD", null, context, Audio516210_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audio516210_PlaylistManager() {
        super("Audio516210_PlaylistManager");
    }

    /**
     * Set from onStartCommand and onDestroy on the main thread and read by onHandleIntent on the
     * worker, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader ends
     * cancelled or failed after open. When cancelled the status stays at whatever the caller
     * set, LOADING in onHandleIntent; when failed it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before open, so time spent opening the file is not added to the age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // With the 24-hour default of 86,400,000 ms, a file stamped 25 hours earlier
                    // gives an age of 90,000,000 and is STALE; a timestamp in the future gives a
                    // negative age and is also STALE. A maxAgeMs of 0 or below disables both
                    // checks.
                    if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                        // Playlist is too old
                        setStatus(PlaylistStatus.STALE);

                        return null;
                    }
                    else {
                        // AudioService is told of the playlist here, before onHandleIntent stores
                        // it as currentPlaylist and broadcasts it.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus persisted rather than a live field, so it works without a
     * handle on the service; gives UNKNOWN when nothing is stored. The stored name must match a
     * PlaylistStatus constant, since valueOf throws otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev821064.app954568.Audio516210.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end at
     * ERROR_SAVING with an ERROR broadcast carrying the filename; only success returns early,
     * after the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a later CANCEL sees the saving loader; onDestroy
            // leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Notify the activity
                    Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction("com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so by the time a broadcast goes out, readStatus already returns
     * the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Persist the status in shared preferences.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev821064.app954568.Audio516210.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends this.status, so callers set the error status first; each optional extra is added only
     * when non-null.
     */
    private void broadcastError(String filename, String expandedId) {
        // Notify that there was an error, along with the current status
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
        }
        if (expandedId != null) {
            broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", expandedId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These queries read preferences, not this.status, so they reflect the last status written by
     * any instance, including one already destroyed.
     */
    static boolean isExpanding(ContextWrapper parent) {
        return readStatus(parent) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper parent) {
        PlaylistStatus s = readStatus(parent);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper parent) {
        PlaylistStatus s = readStatus(parent);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled, since every broadcast path dereferences it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the file write is not cut off; otherwise any
        // pending or running load or expansion is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent
                        .getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always sends 0.
                long maxAgeMs = intent.getLongExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Checked before the result, so a CANCEL that lands after readPlaylist still
                    // reports CANCELLED_LOADING even with a non-null playlist.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // Notify the activity
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Uses PLAYLIST_NOT_LOADED rather than the ERROR action and always
                        // includes the filename.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction("com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename never reaches the loader and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;
                // Works on whatever the last load, expansion or setCurrentPlaylist left in the
                // static field.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so all four must
                    // be supplied.
                    int filesResId = intent
                            .getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    int titlesResId = intent
                            .getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    int descriptionsResId = intent
                            .getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    int trackTypesResId = intent
                            .getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    String filename = intent
                            .getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");
                    // A missing filename gives null, which does not equal "", so with the flag set
                    // saving is attempted and savePlaylist reports ERROR_SAVING; only an empty
                    // filename turns saving off.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent
                            .getBooleanExtra(
                                    "com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // A CANCEL that arrived before expansion started ends here, reporting the
                    // original playlist id without expanding.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        newPlaylist = null;
                        return;
                    } else if (playlist != null) {
                        // Expand the playlist from the resource arrays.
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.author = playlist.author;
                                expander.album = playlist.album;
                                expander.artwork = playlist.artwork;
                                expander.description = playlist.description;

                                newPlaylist = expander.addTracks(
                                        files, titles,
                                        descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked before newPlaylist, so a cancel during addTracks or build wins even
                    // if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(playlist);

                        if (newPlaylist != null) {
                            // Notify the activity
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast and before any save, so
                            // getCurrentPlaylist and a later SAVE see the expanded playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.action.SAVE".equals(action)) { // Save the playlist to a file
                // savePlaylist sets SAVING again itself; a null filename from the intent becomes
                // ERROR_SAVING there.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while a long
        // load or expansion is still running on the worker; the CANCEL intent still goes to super
        // and later reaches onHandleIntent, which ignores it.
        if (intent != null) {
            if ("com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
