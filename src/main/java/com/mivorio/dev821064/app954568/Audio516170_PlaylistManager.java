/*
 * Runs playlist work on the background queue of an IntentService. Callers send LOAD, EXPAND, SAVE
 * or CANCEL intents, and onHandleIntent handles LOAD, EXPAND and SAVE one at a time, reporting
 * each result through local broadcasts. Loading reads a saved playlist through a
 * Playlist.PlaylistLoader and keeps it only if it is young enough; expanding builds a larger
 * playlist from four string-array resources with a Playlist.PlaylistExpander; saving writes a
 * playlist through a loader and can follow an expand. Load and expand results go into the static
 * currentPlaylist, and every step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static query methods can read progress without a service instance.
 * CANCEL is acted on in onStartCommand, outside the worker queue, by flagging and cancelling the
 * live loader and expander.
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
 * Because this is an IntentService, a LOAD or EXPAND queued behind another waits until that one
 * finishes, and only onStartCommand can reach a job while it is running.
 */
public class Audio516170_PlaylistManager extends IntentService {

    // Actions and Extras used when Intents are sent to PlaylistManager
    private static final String INTENT_ACTION_PLAYLIST_LOAD = "com.mivorio.dev821064.app954568.Audio516170.PlaylistManager.action.LOAD";
    private static final String INTENT_ACTION_PLAYLIST_EXPAND = "com.mivorio.dev821064.app954568.Audio516170.PlaylistManager.action.EXPAND";
    private static final String INTENT_ACTION_PLAYLIST_SAVE = "com.mivorio.dev821064.app954568.Audio516170.PlaylistManager.action.SAVE";
    private static final String INTENT_ACTION_PLAYLIST_CANCEL = "com.mivorio.dev821064.app954568.Audio516170.PlaylistManager.action.CANCEL";

    /**
     * Extras read from incoming intents and also put on the outgoing broadcasts; these names lack
     * the Audio516170 part that the action and broadcast names carry.
     */
    private static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME";
    private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String INTENT_EXTRA_FILES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID";
    private static final String INTENT_EXTRA_TITLES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID";
    private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID";
    private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String INTENT_EXTRA_STATUS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS";

    // Status broadcasts sent from PlaylistManager
    private static final String INTENT_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev821064.app954568.Audio516170.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Every broadcast below is sent only through the LocalBroadcastManager, so only receivers in
     * this app's process get them, and each carries CATEGORY_DEFAULT.
     */
    private static final String INTENT_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev821064.app954568.Audio516170.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev821064.app954568.Audio516170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev821064.app954568.Audio516170.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String INTENT_BROADCAST_ERROR = "com.mivorio.dev821064.app954568.Audio516170.PlaylistManager.broadcast.ERROR";

    //  ================================================================================================================
    //  Other internal members
    //  ================================================================================================================

    private LocalBroadcastManager broadcastManager;

    /**
     * Preferences file that holds the last status as a string, written by setStatus and read by
     * getStatus.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev821064.app954568.Audio516170.PlaylistManager";
    private static final String SHARED_PREFERENCE_KEY_STATUS = "STATUS";

    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening to long.
     * It applies only when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read from
     * onStartCommand and onDestroy, so they must stay visible across threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader was made last, for a load or for a save, so cancelling may hit either
     * one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and checked at the start of the load and expand outcomes.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives the service instance, which an IntentService stops once its
     * queue is empty, and stays readable through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * The name passed to super labels the IntentService worker thread.
     */
    public Audio516170_PlaylistManager() {
        super("Audio516170_PlaylistManager");
    }

    //  ================================================================================================================
    //  Static methods
    //  ================================================================================================================

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when no status has ever been stored, so callers get a value before
        // the service first runs.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(SHARED_PREFERENCE_KEY_STATUS)) {
                // The stored string is a name() written by setStatus, and valueOf turns it back
                // into the enum constant.
                status = PlaylistStatus.valueOf(
                        settings.getString(SHARED_PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand may end
     * with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Only LOAD has a factory here; because of the zero max age, a playlist loaded through this
     * intent is accepted however old its saved copy is.
     */
    static Intent createLoadIntent(Context context, String assetFilename) {
        Intent intent = new Intent(INTENT_ACTION_PLAYLIST_LOAD, null, context,
                Audio516170_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, assetFilename);
        // A max age of 0 disables the age check when loading.
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns null until a load or expand has succeeded at least once in this process, or until
     * setCurrentPlaylist gives it a value.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the leading part shared by the action and broadcast names above; the extra names do
     * not start with it.
     */
    public static String getActionPrefix() {
        // "com.mivorio.dev821064.app954568.Audio516170.PlaylistManager."
        return "com.mivorio.dev821064.app954568.Audio516170.PlaylistManager.";
    }

    //  ================================================================================================================
    //  Instance methods
    //  ================================================================================================================

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every branch of onHandleIntent and
        // broadcastError sends through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service is destroyed, any running load (unless saving) or expand is cancelled.
        if (status != PlaylistStatus.SAVING && this.loader != null) {
            // The loader is cancelled by setting its state field directly, while the expander has
            // a cancel() method; the running job notices either one through isCancelled().
            if (loader.isPending() || loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents run here one after another on the worker thread; a null intent, or an action
        // that matches no branch, does nothing.
        if (intent != null) {
            String action = intent.getAction();

            //  ========================================================================================================
            //  PLAYLIST LOAD
            //  ========================================================================================================

            if (INTENT_ACTION_PLAYLIST_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading is true even for
                // a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                // A null or empty filename skips the loader and goes straight to ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // CANCEL arrived is still dropped and reported as an error with
                    // CANCELLED_LOADING.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled() )) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success; STALE, NOT_FOUND and
                            // error outcomes leave the earlier playlist in place.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Reached when loadPlaylist returned null without a cancel. The status
                        // extra says why, for example STALE when the saved copy was older than
                        // maxAgeMillisecs, or NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // setStatus comes before broadcastError because broadcastError copies the
                    // status field into the broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            //  ========================================================================================================
            //  PLAYLIST EXPAND
            //  ========================================================================================================

            } else if (INTENT_ACTION_PLAYLIST_EXPAND.equals(action)) {
                // Expansion always starts from currentPlaylist, so a load or setCurrentPlaylist
                // must come first or the request ends with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String sourcePlaylistId = null;
                Playlist expandedPlaylist = null;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean expandedSave;
                if (playlist != null) {
                    sourcePlaylistId = playlist.id;
                    // A missing resource-id extra gives 0, which is then passed to getStringArray
                    // as the id.
                    filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                    // The save flag counts only with a non-empty filename; a null filename still
                    // passes this check, but savePlaylist then reports ERROR_SAVING.
                    expandedSave = (!("".equals(filename)) && intent.getBooleanExtra(
                            INTENT_EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Checks only the cancelled flag here; a cancel that arrives during the build
                    // is caught by expander.isCancelled() below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in a field before the build so that onStartCommand or
                                // onDestroy can cancel it while addTracks runs.
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    // The four arrays are handed to addTracks together, so they
                                    // are expected to line up entry by entry.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.author = playlist.author;
                                    expander.artwork = playlist.artwork;
                                    expander.description = playlist.description;
                                    expander.album = playlist.album;
                                    // The author, artwork, description and album are copied from
                                    // the source playlist, so the expanded playlist keeps that
                                    // metadata along with the source id and title.
                                    expandedPlaylist = expander.addTracks(files, titles,
                                            descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported above
                    }
                    else if (this.expander != null && this.expander.isCancelled()) {
                        // A cancel during the build wins over any result built, and the error
                        // names the source playlist id.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the source playlist here, while the broadcast and
                            // currentPlaylist below use the expanded one.
                            AudioService.playlistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces currentPlaylist before the
                                // broadcast goes out, so receivers that call getCurrentPlaylist
                                // see the new one.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs only after EXPANDED has been broadcast, so receivers
                            // get the expand result and then a SAVED or error broadcast.
                            if (expandedSave) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            // A null result without a cancel, for example when getResources()
                            // returned null, counts as an expand error.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                }
                else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            //  ========================================================================================================
            //  PLAYLIST SAVE
            //  ========================================================================================================

            } else if (INTENT_ACTION_PLAYLIST_SAVE.equals(action)) {
                // Saves currentPlaylist as it is now; if none exists, or the filename is null or
                // empty, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));

             //  ========================================================================================================
             //  PLAYLIST CANCEL
             //  ========================================================================================================

            } else if (INTENT_ACTION_PLAYLIST_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the saved copy is young enough. Sets FRESH, STALE, NOT_FOUND,
     * CANCELLED_LOADING or ERROR_LOADING. The loader is kept in
     * a field so that onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Replacing the field lets cancel reach this load, and it drops any earlier loader,
        // including one left by a save.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // We need to check the creation date to see if it's time to get a new copy.
                long currentTimeMills = System.currentTimeMillis();
                // The current time is taken before opening, so the age is measured from when the
                // request started.
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: a saved copy stamped 1,000 ms before now gives an age of 1,000,
                    // which is within the default 86,400,000 and so is FRESH.
                    long playlistAgeMillisecs = currentTimeMills - loader.timestamp;
                    // A negative age, meaning the timestamp is later than the current time, fails
                    // the check and is treated as STALE unless the limit is 0 or less.
                    if (maxAgeMillisecs <= 0 ||
                            (playlistAgeMillisecs >= 0L && playlistAgeMillisecs <= maxAgeMillisecs)) {
                        // the current saved playlist is no older than what is expected.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    }
                    else {
                        // current playlist version is older than expected
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else {
                    // open() can finish without throwing yet leave the loader cancelled or failed;
                    // in that case no playlist is read.
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must stay before the
                // general one or NOT_FOUND would never be set.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save goes through a loader built around the playlist and stored in the shared
            // field; a CANCEL during the save sets this loader's state, while onDestroy leaves it
            // alone because of the SAVING status.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is set only after save() returns without throwing, and the early return
                // skips the error report at the end.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the playlist is null, the filename is null or empty, or save() threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first so broadcastError and onDestroy see the new status even
        // before the preferences write finishes.
        this.status = status;
        SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor  = settings.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCE_KEY_STATUS, status.name());
                // commit() writes synchronously, so a getStatus call made right after this returns
                // already reads the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(INTENT_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses whatever status was last set, so callers must call setStatus before this method.
        broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here because onStartCommand runs while the worker thread may still
            // be busy with a load or expand, which onHandleIntent could not reach until that job
            // finished.
            if (INTENT_ACTION_PLAYLIST_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() ends the service, which also triggers onDestroy and its cancelling.
                stopSelf();
            }
        }
        // Passing the intent to super still queues it, so a CANCEL also reaches onHandleIntent,
        // where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
