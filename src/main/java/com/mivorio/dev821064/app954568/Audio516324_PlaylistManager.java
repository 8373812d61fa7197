/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so any component can ask through isLoading, isExpanding,
 * isSaving or getStatus without binding to the service. The static currentPlaylist carries data
 * between requests: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it. CANCEL
 * is acted on in onStartCommand on the main thread, where it flags the running loader or expander;
 * the worker checks those flags when a load or expand returns.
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

public class Audio516324_PlaylistManager extends IntentService {

    /************************************************************************************
     *
     * Static Constants
     *
     ***********************************************************************************/

    private static final String PLAYLIST_MGR_PREFS =
            "com.mivorio.dev821064.app954568.Audio516324.PlaylistManager";

    /**
     * Sent through the local broadcaster. LOADED carries the filename and playlist id, NOT_LOADED
     * the status and filename, and ERROR the status plus the filename or playlist id when known.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev821064.app954568.Audio516324.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev821064.app954568.Audio516324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev821064.app954568.Audio516324.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev821064.app954568.Audio516324.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_PLAYLIST_ERROR =
            "com.mivorio.dev821064.app954568.Audio516324.PlaylistManager.broadcast.ERROR";

    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent, while CANCEL takes effect in
     * onStartCommand.
     */
    public static final String ACTION_LOAD =
            "com.mivorio.dev821064.app954568.Audio516324.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.mivorio.dev821064.app954568.Audio516324.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.mivorio.dev821064.app954568.Audio516324.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.mivorio.dev821064.app954568.Audio516324.PlaylistManager.action.CANCEL";

    /**
     * Key under which setStatus stores the enum name of the status.
     */
    private static final String PREFS_PLAYLIST_STATUS = "STATUS";

    private static final String EXTRA_PREFIX =
            "com.mivorio.dev821064.app954568.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX +  "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, used only when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000L * 60 * 60 * 24; // 1 Day

    /**
     * Shared leading part of every ACTION_ and BROADCAST_ACTION_ string, but not of the EXTRA_
     * keys, which use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev821064.app954568.Audio516324.PlaylistManager.";
    }

    /** Utility method to create PlaylistManager's LOAD Intent. */
    static Intent createLoadIntent(Context context, String filename) {
        // The max age is set to 0, which loadPlaylist treats as no age limit, so a saved file is
        // read however old it is.
        Intent i = new Intent(Audio516324_PlaylistManager.ACTION_LOAD, null, context,
                Audio516324_PlaylistManager.class);
        i.putExtra(Audio516324_PlaylistManager.EXTRA_FILENAME, filename);
        i.putExtra(Audio516324_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Static, so it outlives each service instance and is shared with every caller in the process
     * through the getter and setter below.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string comes only from
     * setStatus, which writes an enum name, so valueOf can map it back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MGR_PREFS,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYLIST_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /************************************************************************************
     *
     * Member Variables
     *
     ***********************************************************************************/

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The most recently created loader and expander, kept so the cancel paths on the main thread
     * can reach the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set, it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;

    /************************************************************************************
     *
     * Lifecycle Methods
     *
     ***********************************************************************************/


    public Audio516324_PlaylistManager() {
        super("Audio516324_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before the first onHandleIntent call.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL queued behind a running job would only reach onHandleIntent after that job
        // ends, so it is acted on here at once. It is still passed to super and queued, and it
        // lands in the empty CANCEL branch.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A load is left alone while a save is in progress, because savePlaylist reuses the loader
        // field. A pending or running expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    /************************************************************************************
     *
     * Intent processing
     *
     ***********************************************************************************/

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before validation so status queries reflect the request right
            // away; each outcome below replaces it.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
            // A null or empty filename ends the request with ERROR_LOADING, and a null filename is
            // then left out of the error broadcast.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after the load returns, so a cancel reports CANCELLED_LOADING even when a
            // playlist was read. The expander test covers one left over from an earlier EXPAND in
            // this instance.
            if (cancelled || ((loader != null) && loader.isCancelled())
                    || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so receivers that call getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else {
                // Covers NOT_FOUND, STALE and ERROR_LOADING. It also covers a failed read, which
                // sets ERROR_LOADING. EXTRA_STATUS tells receivers which case applies.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS,
                        status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            }
		} else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Expansion works on the playlist from the last successful LOAD or EXPAND.
            Playlist original = Audio516324_PlaylistManager.getCurrentPlaylist();
            if (original != null) {
                boolean savePlaylist = false;
                // All four array resource ids must be supplied; a missing extra defaults to 0,
                // which is not a valid resource id.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty-string filename blocks the save flag here; savePlaylist rejects a
                // null one later with ERROR_SAVING.
                if (!"".equals(filename)) {
                    savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else if (original != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new expander takes the original id and title, copies the author,
                        // album, description and artwork, and appends tracks from the four
                        // parallel arrays. It is stored in the field so a CANCEL can reach it.
                        expander = new Playlist.PlaylistExpander(original.id, original.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.author = original.author;
                            expander.album = original.album;
                            expander.description = original.description;
                            expander.artwork = original.artwork;
                            playlist = expander.addTracks(
                                    files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked after build, so cancelled work is not published even if
                // build produced a playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the original playlist, while currentPlaylist below
                    // becomes the expanded one.
                    AudioService.playlistExpanded(original);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers get EXPANDED before
                    // SAVED or ERROR.
                    if (savePlaylist) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, original.id);
                }
            } else {
                // Without a current playlist there is no id to report, so both extras are left
                // out.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(Audio516324_PlaylistManager.EXTRA_FILENAME);
            // If nothing has been loaded or expanded, this is null and savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = Audio516324_PlaylistManager.getCurrentPlaylist();
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
	}


    /**
     * Returns the playlist only when it was read as FRESH; otherwise it returns null with status
     * set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the loader was cancelled.
     * The age is measured from the time taken before open against the file's timestamp. For
     * example, with maxAge 86,400,000 a file written two hours earlier has age 7,200,000 and is
     * read, but a timestamp in the future gives a negative age and counts as stale. A maxAge of 0
     * or less skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;
        try {
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                long age = now - loader.timestamp;
                if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent checks for
                    // cancellation.
                    AudioService.playlistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is a subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader held in the loader field, so onDestroy will not cancel it
     * while the status is SAVING. Success broadcasts SAVED and returns early. A null playlist, a
     * null or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and then writes synchronously with commit, so a getStatus call from
     * another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MGR_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the status first. The second argument is
     * sent as the playlist id.
     */
    private void broadcastError(String filename, String extra) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME,filename);
        }
        if (extra != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, extra);
        }
        broadcaster.sendBroadcast(broadcast);
    }
}
