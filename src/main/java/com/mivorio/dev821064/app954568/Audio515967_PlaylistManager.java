/*
 * Runs playlist load, expand and save jobs as an IntentService: onHandleIntent takes one queued
 * intent at a time on a worker thread and branches on its action. Each job records its progress
 * through setStatus, which writes both the volatile status field and a SharedPreferences entry, so
 * the static helpers can report the state to other components. Results go out as local broadcasts.
 * A loaded or expanded playlist is also kept in the static currentPlaylist, which EXPAND and SAVE
 * read, so one of those must have succeeded first. A cancel arrives through onStartCommand on the
 * main thread and reaches the worker through the volatile flag and the loader and expander fields.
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

public class Audio515967_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.mivorio.dev821064.app954568.Audio515967.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev821064.app954568.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    public static final String PREF_KEY_STATUS = "STATUS";
    public static final String PREF_FILE_KEY = "com.mivorio.dev821064.app954568.Audio515967.PlaylistManager";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Sets the max age to 0, which loadPlaylist treats as "accept any age", so a saved playlist is
     * never reported STALE for intents built here.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio515967_PlaylistManager.ACTION_LOAD, null, context, Audio515967_PlaylistManager.class);
        intent.putExtra(Audio515967_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio515967_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Holds the loader of the latest load or save. It is volatile because onStartCommand and
     * onDestroy mark it cancelled on the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Holds the expander from the latest EXPAND. It stays set after that job ends, so later LOAD
     * jobs still check whether it was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent, and never cleared in the shown code.
     */
    private volatile boolean cancelled = false;

    /**
     * @see IntentService
     */
    public Audio515967_PlaylistManager() {
        super("Audio515967_PlaylistManager");
    }

    /**
     * Reads the status that setStatus persisted, or UNKNOWN if nothing was stored yet.
     * PlaylistStatus.valueOf throws IllegalArgumentException if the stored text is not one of the
     * enum's names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audio515967_PlaylistManager.PREF_FILE_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Audio515967_PlaylistManager.PREF_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(Audio515967_PlaylistManager.PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Shared by every job and caller in the process. LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE take their input from it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio515967_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isRunning() || playlistFile.isPending()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio515967_PlaylistManager.ACTION_LOAD.equals(action)) {
                // The status is persisted before the work starts, so isLoadingOrExpanding already
                // reports true while the file is being read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio515967_PlaylistManager.EXTRA_FILENAME);
                // The default of 24 hours (86,400,000 ms) applies only when the extra is missing.
                // createLoadIntent always sends 0.
                final long maxAge = intent.getLongExtra(Audio515967_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist loaded = loadPlaylist(filename, maxAge);
                    // Results are discarded if any cancel happened: the service-wide flag, the
                    // loader, or an expander left over from an earlier EXPAND. That path sends
                    // BROADCAST_ERROR with CANCELLED_LOADING instead.
                    if (!cancelled && !(playlistFile != null && playlistFile.isCancelled()) && !(expander != null && expander.isCancelled())) {
                    if (loaded != null) {
                        Intent msgIntent;
                        if (loaded != null) {
                            msgIntent = new Intent();
                            msgIntent.setAction(Audio515967_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(loaded);
                            msgIntent.putExtra(Audio515967_PlaylistManager.EXTRA_FILENAME, filename);
                            msgIntent.putExtra(Audio515967_PlaylistManager.EXTRA_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(msgIntent);
                        }
                    } else {
                        Intent msgIntent = new Intent();
                        msgIntent.setAction(Audio515967_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist last set, e.g. STALE, NOT_FOUND or
                        // ERROR_LOADING. If the loader reported an error on open, ERROR_LOADING
                        // was set there.
                        msgIntent.putExtra(Audio515967_PlaylistManager.EXTRA_STATUS, status.name());
                        msgIntent.putExtra(Audio515967_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(msgIntent);
                    }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches the loader and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (Audio515967_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist orig = getCurrentPlaylist();
                String playlistId = null;
                Playlist playlist = null;
                if (orig != null) {
                    playlistId = orig.id;
                    // Each extra defaults to 0 when it is missing. All four IDs must name real
                    // string arrays, because getStringArray throws Resources.NotFoundException for
                    // an ID that does not exist.
                    final int filesResId = intent.getIntExtra(Audio515967_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio515967_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(Audio515967_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio515967_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audio515967_PlaylistManager.EXTRA_FILENAME);
                    // A missing filename (null) still passes the empty-string test. savePlaylist
                    // then rejects it and broadcasts ERROR_SAVING after the expansion has already
                    // been announced.
                    final boolean saveAfterExpand =
                            !"".equals(filename) && intent.getBooleanExtra(Audio515967_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orig.id);
                        return;
                    } else {
                        if (orig != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The new playlist keeps the original's ID and title, and
                                // description, author, artwork and album are copied over. Only the
                                // tracks come from the resource arrays.
                                expander = new Playlist.PlaylistExpander(orig.id, orig.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descs = res.getStringArray(descsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.description = orig.description;
                                    expander.author = orig.author;
                                    expander.artwork = orig.artwork;
                                    expander.album = orig.album;
                                    playlist = expander.addTracks(files, titles, descs, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that arrives while the tracks are being added is detected here,
                    // after build, so the built playlist is dropped and never becomes current.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told with the original playlist before
                        // currentPlaylist is replaced by the expanded one.
                        AudioService.playlistExpanded(orig);
                        if (playlist != null) {
                            Intent msgIntent = new Intent();
                            msgIntent.setAction(Audio515967_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            msgIntent.putExtra(Audio515967_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(msgIntent);
                        }
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (Audio515967_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now. If it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist orig = getCurrentPlaylist();
                final String filename = intent.getStringExtra(Audio515967_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(orig, filename);
            } else if (Audio515967_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Success sends BROADCAST_PLAYLIST_SAVED and returns early. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            Intent msgIntent;
            // Replacing playlistFile here lets a CANCEL or onDestroy reach this save's loader.
            // onDestroy leaves it alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                msgIntent = new Intent();
                msgIntent.setAction(Audio515967_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                msgIntent.putExtra(Audio515967_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(msgIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds onDestroy and the broadcasts. The preference feeds readStatus. commit writes
     * synchronously, so a readStatus made right after this call sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Runs on the main thread before super queues the intent for onHandleIntent. This lets a
     * cancel take effect while the worker is still busy with an earlier job. The CANCEL intent
     * itself is still queued and does nothing when handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio515967_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status is read from the field, so callers set the failing status first and the receiver
     * gets it, e.g. CANCELLED_EXPANDING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(Audio515967_PlaylistManager.BROADCAST_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(Audio515967_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            msgIntent.putExtra(Audio515967_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msgIntent.putExtra(Audio515967_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(msgIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is captured before opening, so the time spent reading the header is not
                // counted in the age.
                final long now = System.currentTimeMillis();

                playlistFile.open(this, filename);
                // A cancel without a failure returns null and leaves the status unchanged.
                // onHandleIntent then sees the cancelled loader and reports CANCELLED_LOADING.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    if (playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // A non-positive max age accepts a saved playlist of any age.
                final long age = now - playlistFile.timestamp;
                // Example: with a max age of 86,400,000 ms and a file saved 90,000,000 ms ago, the
                // age is over the limit, so the status becomes STALE and null is returned. A
                // timestamp in the future gives a negative age and is also STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.playlistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
}
