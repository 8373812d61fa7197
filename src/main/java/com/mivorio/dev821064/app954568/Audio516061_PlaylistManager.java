/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus in a
 * volatile field and also in private SharedPreferences, so other components can query it through
 * readStatus, isLoading, isSaving and isExpanding. The current playlist lives in a static field
 * that the actions share: LOAD sets it, EXPAND reads it, builds a larger copy from four
 * string-array resources and replaces it, and SAVE writes it to a file. CANCEL intents are caught
 * in onStartCommand on the main thread, so they reach the active loader or expander while an
 * earlier request is still running. AudioService is told when a load or an expansion succeeds.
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

public class Audio516061_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file; PREF_STATUS_KEY in it holds the name of the last
     * PlaylistStatus set.
     */
    private static final String PREFS_COMPONENT_NAME = "com.mivorio.dev821064.app954568.Audio516061.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";

    private static final String ACTION_BASE_NAME = "com.mivorio.dev821064.app954568.Audio516061.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_BASE_NAME
            + ".action.LOAD";

    private static final String ACTION_SAVE = ACTION_BASE_NAME
            + ".action.SAVE";

    private static final String ACTION_EXPAND = ACTION_BASE_NAME
            + ".action.EXPAND";

    private static final String ACTION_CANCEL = ACTION_BASE_NAME
            + ".action.CANCEL";

    /**
     * Broadcast names also start with ACTION_BASE_NAME plus ".", so the prefix from
     * getActionPrefix matches both commands and broadcasts.
     */
    private static final String ACTION_BROADCAST_BASE_NAME = ACTION_BASE_NAME
            + ".broadcast";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE_NAME
            + ".PLAYLIST_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE_NAME
            + ".PLAYLIST_NOT_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE_NAME
            + ".PLAYLIST_SAVED";

    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE_NAME
            + ".PLAYLIST_EXPANDED";

    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_BASE_NAME
            + ".ERROR";

    /**
     * Extras use their own base string, which differs from the action base.
     */
    private static final String EXTRA_BASE_NAME = "com.mivorio.dev821064.app954568.PlaylistManager";

    public static final String EXTRA_FILENAME = EXTRA_BASE_NAME
            + ".extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME
            + ".extra.PLAYLIST_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_NAME
            + ".extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_NAME
            + ".extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE_NAME
            + ".extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_NAME
            + ".extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_NAME
            + ".extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_NAME
            + ".extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_STATUS = EXTRA_BASE_NAME + ".extra.STATUS";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; setStatus mirrors every change into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load, save or expand so that onStartCommand and onDestroy on the main
     * thread can cancel the current one; they are not cleared afterwards.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * Only ever set to true, so it stays true for this service instance and every LOAD or EXPAND
     * still queued in it reports cancellation.
     */
    private volatile boolean cancelled = false;

    /**
     * Set in onCreate, which runs before any intent is delivered, so every broadcast method can
     * rely on it.
     */
    private LocalBroadcastManager localBroadcaster = null;

    public Audio516061_PlaylistManager() {
        super(Audio516061_PlaylistManager.class.getSimpleName());
    }


    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
     * age limit is above 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio516061_PlaylistManager.ACTION_LOAD, null, context, Audio516061_PlaylistManager.class);
        intent.putExtra(Audio516061_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio516061_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only on a fresh, successful read and null otherwise, with status set to
     * STALE, NOT_FOUND or ERROR_LOADING to say why; a cancelled open leaves the status as LOADING.
     * The loader goes into the field before open() so a CANCEL arriving meanwhile can mark it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // The time is taken before opening, so time spent in open() does not add to the
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // cancelled or failed
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: a timestamp two days old with the one-day default gives 172,800,000
                    // > 86,400,000, so STALE; a future timestamp gives a negative age and is also
                    // STALE.
                    long ageMillisecs = now - playlistLoader.timestamp;
                    if (maxAgeMillisecs > 0
                            && (ageMillisecs < 0
                            || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // An IOException from readPlaylist skips FRESH and the AudioService call
                        // and ends as ERROR_LOADING.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    }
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
     * The prefix ends with the dot that separates the base from each action or broadcast suffix.
     */
    public static String getActionPrefix() {
        return ACTION_BASE_NAME + ".";
    }

    /**
     * Static, so it lasts as long as the process rather than one service instance and is shared
     * between separate LOAD, EXPAND and SAVE requests.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Reads the preferences rather than the field, so callers outside the service see the last
     * committed status; UNKNOWN when none has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_COMPONENT_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading and as saving, so during an expansion both isLoading and
     * isSaving return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio516061_PlaylistManager.loadedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio516061_PlaylistManager.loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename, or an IOException from save, ends as
     * ERROR_SAVING plus an error broadcast; success returns early with a SAVED broadcast carrying
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(intent);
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
     * commit() writes synchronously on the calling thread, so readStatus elsewhere sees the new
     * value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_COMPONENT_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes in the broadcast so receivers can tell which failure or
     * cancellation occurred; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // Loader cancellation is a state change that loadPlaylist and onHandleIntent
                    // later check through isCancelled.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancelling of
                // pending or running work.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // we allow the playlist saving to complete on destroy
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending()
                    || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending()
                    || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra the limit is one day: 1000 × 3600 × 24 = 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000L * 3600L * 24L));
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins over any loaded result, which is then neither made current
                    // nor broadcast; because the expander field is not cleared, a cancelled
                    // earlier expansion in this instance also makes a load report cancellation.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(bcastIntent);
                        }
                    } else {
                        // Covers every non-cancelled failure (STALE, NOT_FOUND, ERROR_LOADING),
                        // which the status extra tells apart.
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(EXTRA_STATUS, status.name());
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcaster.sendBroadcast(bcastIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a current playlist from an earlier LOAD or setCurrentPlaylist;
                // without one it ends as ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;
                    boolean saveAfterExpanding = false;
                    // All four resource ids are required, because an absent extra gives 0 and
                    // getStringArray then finds no resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which passes this check; saving is then
                    // attempted and fails in savePlaylist as ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    // The flag is checked only before expansion starts; a cancel during expansion
                    // goes through the expander and is caught after build().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        if (loadedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander copies the id, title, author, album and shuffle and
                                // repeat modes of the loaded playlist and adds the tracks from the
                                // four arrays.
                                playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                                if (playlistExpander != null) {
                                    String[] filesArray = resources.getStringArray(filesResId);
                                    String[] titlesArray = resources.getStringArray(titlesResId);
                                    String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                    String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                    playlistExpander.author = loadedPlaylist.author;
                                    playlistExpander.album = loadedPlaylist.album;
                                    playlistExpander.shuffleMode = loadedPlaylist.shuffleMode;
                                    playlistExpander.repeatMode = loadedPlaylist.repeatMode;
                                    expandedPlaylist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                            .build();
                                }
                            }
                        }
                    }
                    if (playlistExpander != null
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion, while
                            // the expanded one becomes the current playlist.
                            AudioService.playlistExpanded(loadedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcaster.sendBroadcast(bcastIntent);
                            }
                            // The save comes after the EXPANDED broadcast, so the status moves
                            // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist loadedPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand
            }
        }
    }
}
