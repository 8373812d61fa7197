/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reports each
 * outcome as a local broadcast, and stores its current status in shared preferences. A load reads
 * a file through Playlist.PlaylistLoader, rejects it if it is older than the maximum age, keeps it
 * in the static currentPlaylist and announces it. An expand builds a new playlist from
 * currentPlaylist plus four string-array resources, replaces currentPlaylist with it, and can save
 * it afterwards. An expand needs currentPlaylist to be set first, by a load or by
 * setCurrentPlaylist. A cancel is handled in onStartCommand: it sets a volatile flag and marks the
 * active loader or expander cancelled, and onHandleIntent checks these after each long step.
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

public class Audio516486_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file that holds the persisted status; getPreferencesName returns it
     * with a trailing dot added.
     */
    private static final String PREFS_NAME = "com.mivorio.dev821064.app954568.Audio516486.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev821064.app954568.Audio516486.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev821064.app954568.Audio516486.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev821064.app954568.Audio516486.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev821064.app954568.Audio516486.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev821064.app954568.Audio516486.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives each service instance and stays reachable through
     * getCurrentPlaylist and setCurrentPlaylist after the queue drains and the service stops.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it and broadcastError reads it when an event is
     * sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Set once a cancel request has been received in onStartCommand.
    private volatile boolean expandCancelled;

    /**
     * The loader or expander now in use, kept so onStartCommand and onDestroy can cancel it from
     * the main thread while the worker thread is still using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist from this intent
     * is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio516486_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    public Audio516486_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio516486_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts go only to receivers registered in this process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, playlistFile is the writer, so it is left alone here; in any other state,
        // a pending or running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        boolean saveAfterExpanding;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing, the default of 86400000 ms is 24 hours.
            final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
            if ((playlistFilename == null) || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            // loadPlaylist sets the status itself, to FRESH, STALE, NOT_FOUND or ERROR_LOADING.
            final Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistAge);
            // Checked after the read because a cancel can arrive while the file is open; any
            // cancel marker wins, even if a playlist was read.
            if ((expandCancelled) || ((playlistFile != null) && playlistFile.isCancelled())
                || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            final Intent localIntent;
            // The NOT_LOADED broadcast carries the reason that loadPlaylist stored in status, for
            // example STALE or NOT_FOUND.
            if (playlist == null) {
                localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(localIntent);
                return;
            }
            if (playlist != null) {
                localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast, so a receiver that calls getCurrentPlaylist sees
                // the new playlist.
                currentPlaylist = playlist;
                localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(localIntent);
            }
        } else {
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field, so the static field is written later
                // through the class name.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                // Each missing resource id defaults to 0, and getStringArray throws
                // Resources.NotFoundException for id 0.
                int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the save flag set,
                // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                saveAfterExpanding = !("".equals(playlistFilename))
                        && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;
                // Covers a cancel that arrived before the expander was built.
                if (expandCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander gets the id and title in its constructor, and the other
                        // metadata is copied onto its fields before tracks are added.
                        playlistExpander = new Playlist.PlaylistExpander(playlistId, currentPlaylist.title);
                        if (playlistExpander != null) {
                            String[] filenames = resources.getStringArray(playlistFilesResId),
                                     titles = resources.getStringArray(playlistTitlesResId),
                                     descriptions = resources.getStringArray(playlistDescriptionsResId),
                                     trackTypes = resources.getStringArray(playlistTrackTypesResId);
                            playlistExpander.album = currentPlaylist.album;
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.artwork = currentPlaylist.artwork;
                            // The four arrays are passed in this order: files, titles,
                            // descriptions, track types.
                            expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancelled expander means cancellation, not failure, even when build returned a
                // playlist.
                if ((playlistExpander == null) || !playlistExpander.isCancelled()) {
                    if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // The variable now holds the playlist id, and broadcastError sends it as
                        // the playlist id, not as a filename.
                        playlistFilename = playlistId;
                        broadcastError(null, playlistFilename);
                        return;
                    }

                    Playlist sourcePlaylist = currentPlaylist;
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the playlist as it was before expansion; the
                    // expanded one only becomes currentPlaylist below.
                    AudioService.playlistExpanded(sourcePlaylist);
                    if (expandedPlaylist != null) {
                        final Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Qualified with the class name to write the static field, not the local
                        // variable.
                        Audio516486_PlaylistManager.currentPlaylist = expandedPlaylist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    // The save runs on the same worker thread, so the status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    playlistFilename = playlistId;
                    broadcastError(null, playlistFilename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Rejects a null playlist or an empty filename, then writes the playlist through a
     * PlaylistLoader that wraps it. Success broadcasts SAVED with the filename; an IOException
     * broadcasts an error.
     */
    private void savePlaylist(Playlist newPlaylist, String filename) {
        if ((newPlaylist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in playlistFile so onDestroy can tell the writer apart while the status is
        // SAVING.
        playlistFile = new Playlist.PlaylistLoader(newPlaylist);
        if (playlistFile == null) { return; }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the loaded playlist, or null after any failure, cancellation or staleness, with
     * status holding the reason.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxPlaylistAge) {
        Playlist newPlaylist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) { return null; }
        try {
            // The time is taken before opening, so the age is measured from when the load started.
            long currentTime = System.currentTimeMillis();
            playlistFile.open(this, playlistFilename);
            if (playlistFile.isCancelled()) { return null; }
            if (playlistFile.isFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return null; }
            long age = currentTime - playlistFile.timestamp;
            // With a max age of 86400000 and a file timestamp 25 hours old, age is 90000000, which
            // is over the limit, so the playlist is STALE. A timestamp in the future gives a
            // negative age and is also STALE. A max age of 0 or less skips this check.
            if ((maxPlaylistAge > 0) && ((age < 0) || (age > maxPlaylistAge))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            newPlaylist = playlistFile.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent checks for a cancel.
            AudioService.playlistLoaded(newPlaylist);
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
        return newPlaylist;
    }

    /**
     * The status is kept in memory for broadcasts and saved with commit, which writes
     * synchronously, so the static readers in other components see it as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) { return; }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) { return; }
        editor.putString("STATUS", newStatus.name());
        editor.commit();
    }

    /**
     * Returns UNKNOWN when no status has been saved; valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrappedContext) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrappedContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            savedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    /**
     * True while the persisted status is LOADING or EXPANDING, which makes it a cheap check for
     * other components before they queue more work.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrappedContext) {
        PlaylistStatus newStatus = getStatus(wrappedContext);
        if (newStatus == PlaylistStatus.LOADING || newStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper wrappedContext) {
        PlaylistStatus newStatus = getStatus(wrappedContext);
        if (newStatus == PlaylistStatus.EXPANDING) { return true; }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrappedContext) {
        PlaylistStatus newStatus = getStatus(wrappedContext);
        if (newStatus == PlaylistStatus.SAVING || newStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * The trailing dot makes this string differ from the name that getSharedPreferences is given
     * in this class.
     */
    public static String getPreferencesName() { return PREFS_NAME + "."; }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The current status is always attached; the filename and the playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                expandCancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
