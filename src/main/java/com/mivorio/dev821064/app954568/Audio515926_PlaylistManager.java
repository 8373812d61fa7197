/*
 * Runs playlist requests on the IntentService worker thread: loading a playlist from a file,
 * expanding the current playlist with tracks from string-array resources, and saving it back to a
 * file. The static loadedPlaylist carries state between requests: a successful load or expand
 * stores the result there, and expand and save read it. Each step is recorded in a PlaylistStatus,
 * which is committed to shared preferences so the static getStatus helpers can query it without a
 * service instance. Outcomes go out as local broadcasts through broadcastManager, which onCreate
 * sets up. Cancel intents are acted on in onStartCommand on the main thread, ahead of queued work.
 */
package com.mivorio.dev821064.app954568;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev821064.app954568.Playlist.PlaylistExpander;
import com.mivorio.dev821064.app954568.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio515926_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev821064.app954568.Audio515926.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.mivorio.dev821064.app954568" + ".PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A missing extra becomes 86400000 ms in onHandleIntent, and 0 turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Carries status.name() in error and not-loaded broadcasts, so receivers learn why a request
     * ended.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * setStatus writes the status name under SHARED_PREFS_STATUS_KEY in this file and getStatus
     * reads it back, so the value outlives the service instance.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev821064.app954568.Audio515926.PlaylistManager";
    private static final String SHARED_PREFS_STATUS_KEY = "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * These four are volatile because onStartCommand and onDestroy change them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Shared by every instance: set by the loaded and expanded broadcasts and by
     * setLoadedPlaylist, read by the expand and save requests and by getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio515926_PlaylistManager() {
        super(Audio515926_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that makes this service load the playlist from the
     * given file, whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio515926_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 fails the maxAgeMillis > 0L test in loadPlaylist, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null when it is stale, missing, unreadable or cancelled, and sets
     * the status that matches each outcome.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Stored in the field so a cancel request or onDestroy can mark this loader CANCELLED
        // while it reads.
        loader = new PlaylistLoader();
        if(loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled read leaves the status unchanged and a failed one sets ERROR_LOADING;
                // both return null.
                if(!(loader.isCancelled() || loader.isFailed())) {
                    // Example: maxAgeMillis 86400000 and a file stamped two days before now gives
                    // age 172800000, which exceeds the limit, so the result is STALE and null.
                    long age = now - loader.timestamp;
                    // a positive max age rejects playlists that are older or dated in the future
                    if((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService only hears of playlists that passed the age check.
                        AudioService.playlistLoaded(result);
                    }
                } else if(loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                // This catch comes before IOException because FileNotFoundException is a subclass;
                // in the other order NOT_FOUND would never be set.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException
     * for a string that is not an enum name, so only setStatus should write this key.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(SHARED_PREFS_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that later expand and save requests work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error broadcast.
     * Otherwise the playlist is written through a new PlaylistLoader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        if(loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // The saved broadcast names the file so receivers can tell which save finished.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the worker thread, so a getStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(SHARED_PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * This and the two helpers below read the committed status, not the field. A value such as
     * LOADING stays until the next setStatus call.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean value = false;
        PlaylistStatus status = getStatus(context);
        if(status == PlaylistStatus.EXPANDING) {
            value = true;
        }
        return value;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean value = false;
        PlaylistStatus status = getStatus(context);
        if((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            value = true;
        }
        return value;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean value = false;
        PlaylistStatus status = getStatus(context);
        if((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            value = true;
        }
        return value;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request runs, because every broadcast goes through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is in progress, so a save
        // in progress is left to finish.
        if((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, playlists older than 86400000 ms are treated as stale.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist pl = loadPlaylist(filename, maxAgeMillis);
            // The cancel flag, a cancelled loader or a cancelled expander each end the load as
            // CANCELLED_LOADING, even if a playlist was read.
            if(cancelled || ((loader != null) && loader.isCancelled()) || (expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if(pl != null) {
                sendPlaylistLoadedBroadcast(pl, filename);
            } else {
                // The status extra tells receivers why, for example STALE, NOT_FOUND or
                // ERROR_LOADING.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion needs a playlist already in loadedPlaylist; without one it ends as
            // ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist pl = loadedPlaylist;
            if(pl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The original is kept because pl is replaced by the expanded playlist, while the
            // cancel and error broadcasts and AudioService use the original.
            final Playlist originalPlaylist = pl;
            final String originalPlaylistId = pl.id;
            // All four ids must be supplied: the default 0 is not a resource getStringArray can
            // resolve.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename passes this test, but
            // savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            // A cancel that arrived before this point skips the build entirely.
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pl.id);
                pl = null;
                return;
            } else {
                if(pl != null) {
                    Resources res = getResources();
                    if(res != null) {
                        // Assigned to the field so a cancel arriving during addTracks or build can
                        // reach it.
                        expander = new PlaylistExpander(pl.id, pl.title);
                        if(expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Carries author, repeat mode, shuffle mode and artwork over from the
                            // current playlist into the expander.
                            expander.author = pl.author;
                            expander.repeatMode = pl.repeatMode;
                            expander.shuffleMode = pl.shuffleMode;
                            expander.artwork = pl.artwork;
                            // The expanded playlist keeps the original id and title and adds the
                            // resource tracks.
                            pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            pl = null;
                        }
                    } else {
                        pl = null;
                    }
                }
            }
            // A cancel that arrives during the build drops the result and reports the original
            // playlist's id.
            if((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }
            if(pl != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the original playlist, while the broadcast carries the
                // expanded one, which sendPlaylistExpandedBroadcast also stores as loadedPlaylist.
                AudioService.playlistExpanded(originalPlaylist);
                sendPlaylistExpandedBroadcast(pl);
                if(saveAfterExpanding) {
                    // The save then replaces EXPANDED with SAVED or ERROR_SAVING.
                    savePlaylist(pl, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }
        } else if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever loadedPlaylist holds now, so a save queued behind a load or expand
            // writes that request's result.
            savePlaylist(loadedPlaylist, filename);
        } else if(ACTION_CANCEL.equals(action)) {
            // cancel requests are handled in onStartCommand
        }
    }

    /**
     * loadedPlaylist is set before sending, so a receiver calling getLoadedPlaylist gets the new
     * playlist.
     */
    private void sendPlaylistExpandedBroadcast(Playlist playlist) {
        if(playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * loadedPlaylist is set before sending, so receivers can fetch the playlist named by the id
     * extra.
     */
    private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename) {
        if(playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Cancel requests are acted on here as soon as they arrive instead of
     * waiting behind the queued requests: running tasks are cancelled and
     * the service is stopped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the running loader or expander at once. The cancelled flag is never cleared, so any
        // later load or expand handled by this instance ends as cancelled.
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // onDestroy then runs and checks the loader and expander again.
                stopSelf();
            }
        }
        // Cancel intents are still queued, but onHandleIntent does nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }
}
