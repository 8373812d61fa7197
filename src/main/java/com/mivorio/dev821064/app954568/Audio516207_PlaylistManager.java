/*
 * Loads, expands and saves a single playlist on the worker thread of an IntentService, with each
 * request chosen by an intent action built from ACTION_PREFIX. Every step records a PlaylistStatus
 * in both the volatile field and private SharedPreferences, so readStatus and the is... helpers
 * can query progress from any ContextWrapper without reaching the service. Results go out as local
 * broadcasts that carry the filename, playlist id or status name. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which later EXPAND and SAVE requests read, so an expand
 * needs a prior load or setCurrentPlaylist. CANCEL requests are caught in onStartCommand on the
 * main thread and flag whichever loader or expander is running.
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

public class Audio516207_PlaylistManager extends IntentService {

    private static final String PACKAGE = "com.mivorio.dev821064.app954568";
    /**
     * Names the private preferences file whose "STATUS" key holds the last status name; setStatus
     * is its only writer and readStatus its reader.
     */
    private static final String PREFS_NAME = PACKAGE + ".Audio516207.PlaylistManager";

    /**
     * Static, so it outlives any one service instance; set by a successful load or expand and by
     * setCurrentPlaylist, read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Every action and broadcast string starts with this prefix, while the extras use a different
     * ".PlaylistManager.extra." prefix.
     */
    private static final String ACTION_PREFIX = PACKAGE + ".Audio516207.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread in onHandleIntent and read on the main thread by onStartCommand
     * and onDestroy, so volatile lets the cancel path see the instance currently at work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a CANCEL sets this and nothing shown clears it, so later LOAD and EXPAND requests
     * handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Starts as UNKNOWN for each new instance, while the stored preference may still hold a value
     * written by an earlier one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio516207_PlaylistManager() {
        super("Audio516207_PlaylistManager");
    }

    /**
     * Sets the max age explicitly, which overrides the one-day default that onHandleIntent applies
     * when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio516207_PlaylistManager.ACTION_LOAD, null, context,
                Audio516207_PlaylistManager.class);
        intent.putExtra(Audio516207_PlaylistManager.EXTRA_FILENAME, filename);
        // a max age of 0 disables the staleness check
        intent.putExtra(Audio516207_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a playlist only on the FRESH path. Otherwise it returns null and leaves the reason
     * in status for the caller's NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        // Stored in the field before open so that a CANCEL or onDestroy on the main thread can
        // mark this load cancelled while it runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                // A cancelled load returns null without touching status, which stays LOADING as
                // set by onHandleIntent. A failed load returns null with ERROR_LOADING.
                loader.open(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Age of the stored data measured from when this load began. Example: with a
                // one-day limit of 86,400,000, a start of 100,000,000 and a timestamp of
                // 10,000,000 give 90,000,000, which makes it STALE. A negative value (timestamp
                // after start) is also STALE, and neither test runs when maxAge is 0.
                long elapsed = start - loader.timestamp;
                if (maxAgeMilliSecs > 0 && (elapsed < 0 || elapsed > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // The playlist is read only after the age check passes, and AudioService is told
                // only once status is FRESH.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.playlistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // A missing file counts as NOT_FOUND, not as an error. This catch must stay ahead
                // of the IOException one because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf would throw IllegalArgumentException
     * for a string that is not a constant name, and setStatus only writes name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Receivers can use this to match the broadcast actions, all of which start with it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast (a
     * null filename is left out of it). Otherwise the playlist goes through SAVING to SAVED and a
     * SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so a CANCEL during the save can change this loader's state;
        // onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field changes first, then commit() writes the preference synchronously, so the stored
     * status is on disk before the caller's next step or broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * One time setup for the service.
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any onHandleIntent runs; every broadcast path depends on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {

        // cancel the loader / expander if it is running when we get destroyed
        if (status != PlaylistStatus.SAVING) {
            // Skipped while SAVING so a save in progress is not marked cancelled on destroy,
            // whereas the expander below is cancelled whatever the status.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no action to dispatch, so it is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            Playlist playlist = null;
            // LOADING is stored before the filename is checked, so a request that fails validation
            // briefly shows as loading before ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 24*60*60*1000 = 86,400,000 ms (one day), which fits
            // in int arithmetic before widening.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

            if (filename == null || "".equals(filename)) {
                // can't load w/o a filename, so bail out
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMilliSecs);

            // Checked after the load returns, so the cancel flag, a cancelled loader, or a
            // cancelled expander left from an earlier expand overrides the load's result, even
            // when a playlist was read.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // currentPlaylist is set before the broadcast goes out, so receivers calling
            // getCurrentPlaylist get the new playlist.
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            // EXPANDING is stored before the current playlist is checked, so a missing playlist
            // moves it straight on to ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);

            // Taken once so the id and metadata all come from one instance even if
            // setCurrentPlaylist runs during the expand.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;

            // All four ids must be supplied. An absent extra yields 0, which
            // Resources.getStringArray rejects with NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Needs the flag set and a filename other than the empty string. A null filename
            // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist newPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // Stored in the field before tracks are added so that a CANCEL arriving
                    // meanwhile can reach it.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] types = res.getStringArray(trackTypesResId);

                        // carry over other playlist meta data
                        expander.prefix = playlist.audioFolder;
                        expander.album = playlist.album;
                        expander.author = playlist.author;
                        expander.description = playlist.description;

                        // Builds a separate Playlist; the original stays in currentPlaylist until
                        // the success branch below replaces it.
                        newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                    }
                }
            }

            // A cancel during building discards newPlaylist and reports the id taken before
            // expanding.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.playlistExpanded(playlist);

                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before sending so that receivers reading getCurrentPlaylist see the
                    // expanded playlist.
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save runs only after the EXPANDED broadcast, so receivers get that first and
                // then either SAVED or ERROR.
                if (saveAfterExpanding) {
                    // TODO if this save fails, we still respond with playlist expanded
                    // broadcast, but code needs to cancel the loading display and notify user that
                    // there was a problem
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again. A null current playlist ends as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.IntentService#onStartCommand(android.content.Intent,
     * int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, so a CANCEL takes effect while
        // earlier work is still inside onHandleIntent. The CANCEL intent is still handed to super,
        // and onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop once the running loader and expander have been flagged.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These predicates read the stored status, not the field, so they reflect the last value any
     * instance wrote.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status name is always attached, while filename and id are added only when non-null, so
     * receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Null until a load, an expand or setCurrentPlaylist provides a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
