/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus, both in a
 * field and in SharedPreferences, so the static helpers can query it from any Context without
 * binding. A static currentPlaylist is shared across instances: load and expand replace it, while
 * expand and save read it. Cancel requests are handled in onStartCommand on the main thread, which
 * sets volatile flags that the worker checks after it loads or expands.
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

public class Audio516049_PlaylistManager extends IntentService {
    /** Prefix used to namespace Intent Actions, Extras and preferences. */
    private static final String PACKAGE_NAME = "com.mivorio.dev821064.app954568.";

    /** SharedPreferences holding the status of load, save and expand operations. */
    private static final String SHARED_PREFS = PACKAGE_NAME + "Audio516049.PlaylistManager";
    /**
     * Key under which setStatus writes PlaylistStatus.name() and readStatus reads it back.
     */
    private static final String SP_STATUS = "STATUS";

    /** Actions which can be broadcast on broadcaster */
    private static final String PLAYLIST_PREFIX = PACKAGE_NAME + "Audio516049.PlaylistManager.";
    /**
     * Both broadcast and request actions begin with PLAYLIST_PREFIX, which getActionPrefix exposes
     * so receivers can recognise either kind by prefix.
     */
    private static final String BROADCAST_PREFIX = PLAYLIST_PREFIX + "broadcast.";
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** Actions which can be requested with startService() */
    private static final String ACTIONS_PREFIX = PACKAGE_NAME + "Audio516049.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTIONS_PREFIX + "LOAD";
    private static final String ACTION_CANCEL = ACTIONS_PREFIX + "CANCEL";
    private static final String ACTION_SAVE = ACTIONS_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTIONS_PREFIX + "EXPAND";

    /** Intent Extras constants. */
    private static final String EXTRA_PREFIX = PACKAGE_NAME + "PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /** Resource ids of the string arrays a Playlist is expanded from. */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /** The Playlist currently loaded or being expanded or saved. */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return PLAYLIST_PREFIX;
    }
    
    /** Returns an Intent which can be used to load a Playlist using the PlaylistManager. */
    static Intent createLoadIntent(Context context, String filename) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio516049_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so this intent loads a
        // file of any age; leaving the extra out would apply onHandleIntent's one-day default
        // instead.
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /** The loader which is currently reading or writing the Playlist or null if none. */
    private volatile Playlist.PlaylistLoader loader;

    /** The expander which is currently expanding the Playlist or null if none. */
    private volatile Playlist.PlaylistExpander expander;

    /** Whether the current load, save or expand operation has been cancelled. */
    private volatile boolean cancelled;

    /** Broadcasts details of the results of the operation. */
    private LocalBroadcastManager broadcaster;

    /** Current status of PlaylistManager operation. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loads the Playlist from the given file. Returns null if the file is stale,
     * missing or unreadable, or if loading was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        /*USAGE:
         * 'loadPlaylist()' is called from 'onHandleIntent()'
         */

        Playlist playlist = null;
        // Stored in the field rather than a local so that onStartCommand and onDestroy can mark
        // the load CANCELLED from another thread.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                final long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                // If the load is cancelled, this returns null and leaves the status unchanged; if
                // the loader fails, it returns null with ERROR_LOADING.
                if (!this.loader.isCancelled()) {
                    if (!this.loader.isFailed()) {
                        // The file's age is measured from the time taken before open(), so time
                        // spent opening does not count towards it.
                        final long ageMillis = now - this.loader.timestamp;
                        // Staleness is checked only when a maximum is set. For example, with a
                        // maximum of 86400000 and a timestamp 90000000 ms ago, the age exceeds the
                        // limit and the result is STALE. A timestamp in the future gives a
                        // negative age, which also counts as STALE.
                        if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = this.loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told about the new playlist here, before
                            // onHandleIntent stores it in currentPlaylist and sends the LOADED
                            // broadcast.
                            AudioService.playlistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this handler must stay
                // ahead of the general one; a missing file is reported as NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                //Unable to read/load the file
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /** Reads current PlaylistManager status from SharedPreferences. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(SP_STATUS)) {
                final String statusName = sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name());
                // The stored names come from setStatus via name(), so valueOf maps them back to
                // the same constant. With no stored key, the result stays UNKNOWN.
                st = PlaylistStatus.valueOf(statusName);
            }
        }
        return st;
    }

    /**
     * Lets other components install the playlist that later EXPAND and SAVE requests act on. The
     * field is static and held only in memory, not in preferences.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @param filename May be null
     */
    private void savePlaylist(Playlist playlist, String filename) {
        /*USAGE:
         * 'savePlaylist()' is called from 'onHandleIntent()'
         */
        boolean success = false;
        // A null playlist, a null filename or an empty filename all skip the write and fall
        // through to ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field so that an ACTION_CANCEL arriving through onStartCommand
            // can mark it CANCELLED while the write is running.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    success = true;

                    final Intent saveIntent = new Intent();
                    saveIntent.setAction(ACTION_PLAYLIST_SAVED);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra(EXTRA_FILENAME, filename);
                    // The SAVED broadcast goes out only after save() returns without an
                    // IOException and the status has been committed.
                    this.broadcaster.sendBroadcast(saveIntent);
                } catch (IOException e) {
                    // Unable to write/save the file
                    e.printStackTrace();
                }
            }
        }
        // Reached both on invalid input and when save() throws. The status is set before
        // broadcastError because that method copies the current status into the broadcast.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** Stores a new status in SharedPreferences. */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // commit() writes synchronously, so a readStatus call made right after this returns sees
        // the new value. The field is updated as well for this instance's own broadcasts.
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(SP_STATUS, newStatus.name());
                spe.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent toSend = new Intent();
        toSend.setAction(ACTION_PLAYLIST_ERROR);
        toSend.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field at send time, so every caller sets the failure status
        // first.
        toSend.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            toSend.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            toSend.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(toSend);
    }

    /** Returns the currently loaded/saved/expanded Playlist or null. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Returns whether the PlaylistManager is currently expanding a Playlist. */
    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, not a live instance, so they answer from the
        // last value written even when no service is running.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /** Returns whether the PlaylistManager is currently loading or expanding a Playlist. */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus st = readStatus(context);
        return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
    }

    /** Returns whether the PlaylistManager is currently saving or expanding a Playlist. */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus st = readStatus(context);
        return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
    }

    /**
     * The name given to super is used by IntentService for its worker thread.
     */
    public Audio516049_PlaylistManager() {
        super("Audio516049_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is created here because onCreate runs before any onHandleIntent call,
        // and every operation broadcasts its result.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone when the service is destroyed, so a write in
        // progress is not cut short. Loads are marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // An expander that is pending or running is cancelled whatever the current status is.
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread and performs the load, expand or save operation
     * requested by the Intent, broadcasting its result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed first so that isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents that lack this extra fall back to a maximum age of one day (86400000
                // ms), whereas createLoadIntent sends 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A missing filename is rejected before any loader is created; the error broadcast
                // then has no filename extra when the value is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel may have arrived through onStartCommand while the load ran, so all
                    // three cancel markers are checked. Any of them turns the result into
                    // CANCELLED_LOADING, even when a playlist was read.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            final Intent loadIntent = new Intent();
                            loadIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the shared playlist; a failed or
                            // stale load leaves the previous one in place.
                            currentPlaylist = playlist;
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(loadIntent);
                        } else {
                            final Intent loadFailedIntent = new Intent();
                            loadFailedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                            loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
                            loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcaster.sendBroadcast(loadFailedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding builds a new playlist from the shared currentPlaylist plus four
                // string-array resources named in the intent. If no playlist is loaded, it reports
                // ERROR_EXPANDING with neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is captured here so that the error broadcasts below can name the
                    // playlist that was being expanded.
                    playlistId = playlist.id;
                    Playlist newPlaylist = null;
                    // All four resource ids must be supplied. A missing extra yields 0, which
                    // getStringArray cannot resolve to an array.
                    final int filesResId = intent.getIntExtra(Audio516049_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio516049_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio516049_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio516049_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving after the expand. A null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));
                    // The cancel flag is checked once before any resources are read; a cancel at
                    // this point ends the request without building anything.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the old playlist's id and title and copies
                            // its description, author, artwork and album. It is kept in a field so
                            // that a cancel can reach it.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                this.expander.description = playlist.description;
                                this.expander.author = playlist.author;
                                this.expander.artwork = playlist.artwork;
                                this.expander.album = playlist.album;
                                // Each track takes its file, title, description and type from the
                                // four arrays.
                                newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that lands during the build discards the new playlist and reports
                    // CANCELLED_EXPANDING instead of EXPANDED.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.playlistExpanded(playlist);

                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist see the expanded version.
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            this.broadcaster.sendBroadcast(expandedIntent);

                            // The save runs after the EXPANDED broadcast, so receivers get
                            // EXPANDED first and then SAVED or an error.
                            if (saveAfter) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE acts on whatever currentPlaylist holds at this moment, which may have been
                // set by an earlier load, an expand or setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so this
                // cancel takes effect while the worker is still busy with an earlier request. The
                // fields are volatile so the worker thread sees the change.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf() asks the service to stop. The cancel intent is still handed to super
                // below, and onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        // Passing every intent to super keeps IntentService's queueing of non-cancel requests onto
        // the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
