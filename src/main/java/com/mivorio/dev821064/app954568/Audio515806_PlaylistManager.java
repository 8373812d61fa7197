/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step writes its status both to a
 * field and to SharedPreferences, so the static query helpers can read it from any component. The
 * playlist that was loaded or expanded is kept in a static field that load, expand and save all
 * share: expand and save work on whatever it holds, and a successful load or expand replaces it.
 * Cancel requests are handled on the main thread in onStartCommand, which flags the loader and
 * expander held in volatile fields while the worker thread is still busy.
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

public class Audio515806_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.mivorio.dev821064.app954568.Audio515806.PlaylistManager.";

    private static final String LOAD_ACTION = PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION = PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION = PREFIX + "action.CANCEL";

    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String PLAYLIST_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION = PREFIX + "broadcast.ERROR";

    /**
     * Name of the preferences file and the key under which setStatus stores the status as its enum
     * name; getStatus reads it back with valueOf.
     */
    private static final String PREFS_NAME = "com.mivorio.dev821064.app954568.Audio515806.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String EXTRA_PREFIX = "com.mivorio.dev821064.app954568.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";


    /**
     * Static, so it outlives a single service instance; the worker thread replaces it, and callers
     * of the static accessors can read or replace it at any time.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status set; the error and not-loaded broadcasts send this value,
     * so setStatus must be called before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because the worker thread assigns these and the main thread reads them in
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, so after a cancel any later load or expand handled by this instance
     * also ends as cancelled at its check.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
     * when maxAgeMillis > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio515806_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any context even
     * when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent; valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public Audio515806_PlaylistManager() {
        super("Audio515806_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * cancel can reach work that is already running. The super call still queues the cancel
     * intent, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is running a save is not cancelled here, so a save in progress is left to
        // finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is written before the filename is checked, so status queries report the
                // load as soon as it starts.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents built by createLoadIntent carry 0, which skips the age check; an intent
                // without the extra falls back to 86400000 ms, one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // loadPlaylist returns null on cancel without setting a status, so cancellation is
                // checked here, before the null result is read as not loaded.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist leaves the status at NOT_FOUND, STALE or ERROR_LOADING.
                // The not-loaded broadcast sends that status so receivers can tell these cases
                // apart.
                if (playlist != null) {
                    broadcastLoadedPlaylist(filename, playlist);
                } else {
                    broadcastNotLoadedPlaylist(filename);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                int files_res_id, titles_res_id, descriptions_res_id, track_types_res_id;
                String filename;
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding;

                // Copied to a local so that a change to the static field during expansion does not
                // affect this run.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // Each missing resource id defaults to 0, and resources.getStringArray(0)
                    // throws Resources.NotFoundException, since 0 is never a valid resource id.
                    files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving, but a null filename passes this test; if
                    // the flag is set, saveExpandedPlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the source playlist's id and title, and the
                            // copied author, album, description and artwork carry over to the
                            // expanded playlist.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);

                                playlistExpander.author = playlist.author;
                                playlistExpander.album = playlist.album;
                                playlistExpander.description = playlist.description;
                                playlistExpander.artwork = playlist.artwork;

                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, track_types).build();
                            }
                        }
                    }

                    // The expander may have been cancelled from the main thread during addTracks
                    // or build.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist; the broadcast that follows
                        // replaces currentPlaylist with the expanded one.
                        AudioService.playlistExpanded(playlist);
                        broadcastExpandedPlaylist(expandedPlaylist);

                        // Saving runs after the expanded broadcast, so receivers get EXPANDED
                        // first, then SAVED or an error.
                        if (saveAfterExpanding) {
                            saveExpandedPlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds, loaded or expanded; a null playlist or
                // filename ends in ERROR_SAVING.
                saveExpandedPlaylist(currentPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the file is cancelled, fails to open, is stale, is missing or hits an I/O
     * error. Each case except the first sets its own status. The loader is kept in a field so
     * it can be cancelled from the main thread.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is read before opening, so time spent opening the file does not add to
                // the computed age.
                final long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, the age
                // exceeds the limit and the result is STALE; a timestamp in the future gives a
                // negative age and is also STALE.
                final long ageMillis = now - playlistLoader.timestamp;
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // readPlaylist can throw IOException, which the catch below turns into
                // ERROR_LOADING.
                playlist = playlistLoader.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.playlistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void broadcastLoadedPlaylist(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
            // the new playlist.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoadedPlaylist(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpandedPlaylist(Playlist expanded) {
        if (expanded != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = expanded;

            intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Success broadcasts PLAYLIST_SAVED and returns early; an IOException falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void saveExpandedPlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The save loader also goes into playlistLoader, where onDestroy finds it but leaves
            // it alone while the status is SAVING.
            Playlist.PlaylistLoader loader = playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED_ACTION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so getStatus sees the new value as soon as this returns; the
     * write blocks only the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must allow
     * for either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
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
}
