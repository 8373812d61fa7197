/*
 * Runs playlist load, expand and save requests, which arrive as intents and run one at a time on
 * the IntentService worker thread, and reports each outcome as a local broadcast. Every state
 * change goes through setStatus, which keeps the status in a volatile field and in private shared
 * preferences, so the static is…() helpers can read it from any context without a service
 * instance. A loaded or expanded playlist is held in a static field, and the expand and save
 * actions work on whatever that field holds, so a successful load or a setCurrentPlaylist call
 * must come first. Cancel intents are handled in onStartCommand on the main thread, which flags
 * the in-flight loader or expander while the worker is still busy.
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

public class Audio516168_PlaylistManager extends IntentService {

    /**
     * Prefix for request and broadcast actions; extras use the different prefix below, without the
     * "Audio516168." part, so senders and receivers should use these constants rather than build
     * keys by hand.
     */
    private final static String PACKAGE_ROOT_NAME = "com.mivorio.dev821064.app954568.Audio516168.PlaylistManager.";

    private final static String EXTRA_ROOT_NAME = "com.mivorio.dev821064.app954568.PlaylistManager.";

    /**
     * Preferences file holding the single "STATUS" key, written by setStatus and read by
     * readStatus.
     */
    private final static String SHARED_PREFS_NAME = "com.mivorio.dev821064.app954568.Audio516168.PlaylistManager";

    public final static String ACTION_LOAD = PACKAGE_ROOT_NAME + "action.LOAD";
    public final static String ACTION_SAVE = PACKAGE_ROOT_NAME + "action.SAVE";
    public final static String ACTION_EXPAND = PACKAGE_ROOT_NAME + "action.EXPAND";
    public final static String ACTION_CANCEL = PACKAGE_ROOT_NAME + "action.CANCEL";

    public final static String EXTRA_FILENAME = EXTRA_ROOT_NAME + "extra.FILENAME";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_ROOT_NAME + "extra.PLAYLIST_ID";
    /**
     * Maximum file age in milliseconds; a value of zero or less turns the staleness check off, and
     * createLoadIntent passes 0 for that reason.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_ROOT_NAME + "extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_STATUS = EXTRA_ROOT_NAME + "extra.STATUS";

    // Expander extras
    public final static String EXTRA_FILES_RES_ID = EXTRA_ROOT_NAME + "extra.FILES_RES_ID";
    /**
     * Like the files id, each of these must name a string array resource; a missing extra reads as
     * 0.
     */
    public final static String EXTRA_TITLES_RES_ID = EXTRA_ROOT_NAME + "extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ROOT_NAME + "extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ROOT_NAME + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the expand intent also carries a non-empty filename.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ROOT_NAME + "extra.SAVE_AFTER_EXPANDING";

    // Sent Broadcast Actions
    public final static String ACTION_PLAYLIST_LOADED = PACKAGE_ROOT_NAME + "broadcast.PLAYLIST_LOADED";
    public final static String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_ROOT_NAME + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String ACTION_PLAYLIST_SAVED = PACKAGE_ROOT_NAME + "broadcast.PLAYLIST_SAVED";
    public final static String ACTION_PLAYLIST_EXPANDED = PACKAGE_ROOT_NAME + "broadcast.PLAYLIST_EXPANDED";
    public final static String ACTION_ERROR = PACKAGE_ROOT_NAME + "broadcast.ERROR";

    /**
     * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
     * setCurrentPlaylist; it is replaced only on a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled;

    /**
     * The most recent loader and expander are kept so that a cancel or onDestroy can reach a task
     * that is still in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Audio516168_PlaylistManager() {
        // The name passed to super becomes the name of the worker thread.
        super("Audio516168_PlaylistManager");
    }

    /**
     * With a max age of 0, loadPlaylist skips the age test and reads any existing file, however
     * old.
     */
    static Intent createLoadIntent(Context context, String location) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio516168_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, location);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /*
     * Load a playlist. This function loads the playlist from disk if the file
     * exists and is reasonably fresh. A stale file yields no playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stays null on cancel, failure, a stale file or a missing file; only the fresh path
        // assigns it.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return playlist;
        }

        try {

            // Taken before open, so time spent opening the file is not counted towards its age.
            long now = System.currentTimeMillis();

            // If open is cancelled, no status is set here and null is returned, so the status
            // stays as the caller left it. If it fails, ERROR_LOADING is set.
            loader.open(this, filename);

            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                boolean forceDownload = false;

                long lastModified = loader.timestamp;

                // Example: maxAgeMillis 86400000 with a file modified 25 hours ago gives age
                // 90000000, which is over the limit, so the status becomes STALE and nothing is
                // read; a timestamp in the future gives a negative age and is treated as stale
                // too.
                long age = now - lastModified;

                if (maxAgeMillis > 0) {
                    if (age < 0 || age > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        forceDownload = true;
                    }
                }

                if (!forceDownload) {
                    playlist = loader.readPlaylist(this);

                    // FRESH is persisted before AudioService is told about the new playlist.
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.playlistLoaded(playlist);

                }

            }

        } catch (FileNotFoundException e) {
            // Caught before IOException because it is a subclass, so a missing file reports
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * @return the base of the action strings used by this service
     */
    public static String getActionPrefix() {
        return PACKAGE_ROOT_NAME;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Expand and save read this field, so it must be set before those actions are sent.
        Audio516168_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /*
     * Save a playlist. This function writes the playlist to the file
     * specified at dstPath.
     */
    private void savePlaylist(Playlist srcPlaylist, String dstPath) {

        // Covers both rejected arguments and an IOException from save; both end in ERROR_SAVING
        // and an error broadcast carrying dstPath.
        boolean failed = false;

        // A null playlist, or a null or empty path, fails without touching any file.
        if (srcPlaylist != null && dstPath != null && !"".equals(dstPath)) {

            setStatus(PlaylistStatus.SAVING);

            // Held in the shared field so that onDestroy, seeing status SAVING, leaves this loader
            // running instead of cancelling it.
            loader = new Playlist.PlaylistLoader(srcPlaylist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, dstPath);
                // SAVED is committed before the broadcast, so a receiver that calls readStatus
                // sees the final state.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra(EXTRA_FILENAME, dstPath);

                broadcastManager.sendBroadcast(intent);

            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }

        } else {
            failed = true;
        }

        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(dstPath, null);
        }
    }

    /**
     * commit() writes synchronously, so the new status is on disk before the caller takes its next
     * step or sends a broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        // Write status to Prefs
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the failure status first; the filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so it reflects the last recorded state even when no service
        // instance is running.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Created before any intent is handled; all broadcasts from this service are app-local.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // A pending or running loader is marked cancelled, except while a save is in progress.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            // Any expander still pending or running is cancelled the same way.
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

            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted before the filename is checked, so a bad request moves from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the default is one day (86400000 ms).
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over a result: even if readPlaylist returned a playlist, a
                    // set flag gives CANCELLED_LOADING and currentPlaylist is left alone. An
                    // expander kept from an earlier, cancelled expand also leads here.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                    } else if (loadedPlaylist != null) {

                        if (loadedPlaylist != null) {
                            // Broadcast this
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static playlist is replaced only on this successful path.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    loadedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                    } else {
                        // No playlist was loaded. Broadcast the status
                        Intent intentError = new Intent();
                        intentError.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intentError.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the status left by loadPlaylist, so receivers can tell STALE,
                        // NOT_FOUND and ERROR_LOADING apart.
                        intentError.putExtra(EXTRA_STATUS, status.name());
                        intentError.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(intentError);

                    }

                }

            } else if (ACTION_EXPAND.equals(action)) {

                // Expander Expanding Action
                setStatus(PlaylistStatus.EXPANDING);

                boolean saveAfterExpanding = false;

                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypeResId = 0;
                String filename = null;

                Playlist newPlaylist = null;

                // Local copy of the static field, so the expansion works on one playlist even if
                // the field is replaced meanwhile.
                Playlist playlistUnderExpansion = currentPlaylist;

                String playlistError_PlaylistId = null;

                if (playlistUnderExpansion == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;

                } else {

                    // Kept so the error broadcast at the end can still name the playlist when no
                    // new one was built.
                    playlistError_PlaylistId = playlistUnderExpansion.id;

                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving; a null one passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistUnderExpansion.id);

                        return;

                    } else if (playlistUnderExpansion != null) {

                        Resources r = getResources();

                        if (r != null) {

                            expander = new Playlist.PlaylistExpander(playlistUnderExpansion.id,
                                    playlistUnderExpansion.title);

                            if (expander != null) {

                                // getStringArray throws Resources.NotFoundException if an id does
                                // not name a string array.
                                String[] expandedFiles = r.getStringArray(filesResId);
                                String[] expandedTitles = r.getStringArray(titlesResId);
                                String[] expandedDescriptions = r.getStringArray(descriptionsResId);
                                String[] expandedTrackTypes = r.getStringArray(trackTypeResId);

                                // Copies the source metadata, so the expanded playlist keeps its
                                // description, author, artwork and album.
                                expander.description = playlistUnderExpansion.description;
                                expander.author = playlistUnderExpansion.author;
                                expander.artwork = playlistUnderExpansion.artwork;
                                expander.album = playlistUnderExpansion.album;

                                newPlaylist = expander.addTracks(expandedFiles, expandedTitles,
                                        expandedDescriptions, expandedTrackTypes).build();

                            }
                        }
                    }
                }

                // Tests the expander's own cancelled state; the cancelled flag was already checked
                // before expanding began.
                if (expander != null && expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistUnderExpansion.id);

                } else if (newPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the playlist as it was before expansion, and is
                    // notified before currentPlaylist is switched to the new one.
                    AudioService
                            .playlistExpanded(playlistUnderExpansion);

                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                newPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // Saves the newly built playlist to the filename from the intent, which
                        // sets SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(newPlaylist, filename);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistError_PlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Save playlist
                setStatus(PlaylistStatus.SAVING);

                // savePlaylist sets SAVING again and checks both the current playlist and the
                // filename; a null or empty value gives ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            // Stop running tasks
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service triggers onDestroy, which cancels again any loader or expander
            // still pending or running.
            stopSelf();
        }

        // The cancel intent is still queued to the worker as well, where onHandleIntent ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
