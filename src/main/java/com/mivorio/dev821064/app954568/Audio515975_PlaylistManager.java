/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a larger playlist from the current one plus string-array resources, and SAVE writes the shared
 * playlist to a file. Each step records a PlaylistStatus in the instance field and in private
 * shared preferences, where the static isLoading-style helpers read it back. Each step also
 * announces its outcome through LocalBroadcastManager intents carrying the file name, playlist id
 * or status. A successful load or expansion replaces the static shared playlist. CANCEL is acted
 * on in onStartCommand on the main thread, which flags cancellation and cancels the running loader
 * and expander.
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
 * An {@link IntentService} that loads, expands and saves the shared {@link Playlist} and reports the
 * results through local broadcasts.
 */
public class Audio515975_PlaylistManager extends IntentService {
    /**
     * Process-wide playlist used by SAVE and EXPAND. It is replaced after each successful load or
     * expansion and can also be set through setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    /**
     * Obtained in onCreate, so broadcasts can only be sent once the service has been created.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onHandleIntent sets it on the worker thread while onStartCommand and
     * onDestroy read it on the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Shared across threads the same way as loader.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by CANCEL in onStartCommand and never cleared, so it stays set for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    // Also persisted in the shared preferences so that other components can query it
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name given to super names the IntentService worker thread.
     */
    public Audio515975_PlaylistManager() {
        super("Audio515975_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for the given file with a max age of 0, which skips the staleness check
     * in loadPlaylist. The one-day default in onHandleIntent applies only to intents that lack
     * this extra.
     */
    static Intent createLoadIntent(final Context context, final String filePathname) {
        final Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515975.PlaylistManager.action.LOAD", null, context, Audio515975_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filePathname);

        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;

    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. On cancel the status is
     * left as the caller set it, LOADING from onHandleIntent; on failure it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filePathname, final long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (loader != null) {
            try {
                // The clock is read before opening, so the age is measured from the start of the
                // load.
                final long now = System.currentTimeMillis();

                loader.open(this, filePathname);

                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // A positive maximum age rejects playlists that are too old or dated in the future
                final long ageMillis = now - loader.timestamp;
                // With maxAgeMillis 86400000 (one day) and a timestamp 25 hours old, ageMillis is
                // 90000000 and the playlist is STALE. A timestamp one second ahead gives -1000 and
                // is also STALE. A maxAgeMillis of 0 or less skips the check.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent stores the playlist in sharedPlaylist
                // and broadcasts it.
                AudioService.playlistLoaded(playlist);

            } catch (FileNotFoundException notFound) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first; that is how a missing file maps to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last committed by setStatus, giving UNKNOWN when none is stored. valueOf
     * throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev821064.app954568.Audio515975.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPackagePrefix() {
        return "com.mivorio.dev821064.app954568.Audio515975.PlaylistManager.";
    }

    static void setSharedPlaylist(final Playlist sharedPlaylist) {
        Audio515975_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    /**
     * Saves only with a non-null playlist and a non-empty path. Any other input, and any
     * IOException from the save, falls through to ERROR_SAVING and an error broadcast carrying the
     * path. A successful save broadcasts PLAYLIST_SAVED and returns before that tail.
     */
    private void savePlaylist(final Playlist playlist, final String filePathname) {

        if (playlist != null && filePathname != null && !"".equals(filePathname)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filePathname);

                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev821064.app954568.Audio515975.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filePathname);

                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filePathname, null);
    }

    /**
     * Updates the field and commits the enum name to preferences synchronously, so a readStatus
     * call right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev821064.app954568.Audio515975.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status field, so callers set the failure status
     * before calling. A null path or id is left out of the intent.
     */
    private void broadcastError(String currentPlaylistFilePathname, String currentPlaylistPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev821064.app954568.Audio515975.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS", status.name());

        if (currentPlaylistFilePathname != null) {
            intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", currentPlaylistFilePathname);
        }

        if (currentPlaylistPlaylistId != null) {
            intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistPlaylistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = (readStatus(contextWrapper));
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING and EXPANDING are grouped together, unlike in isLoading.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = (readStatus(contextWrapper));
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whatever the current status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles one queued intent at a time on the worker thread. Null intents and unknown actions
     * do nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev821064.app954568.Audio515975.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the path is checked, so readers see work in progress.
                // A missing or empty path then ends at once with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filePathname = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filePathname == null || "".equals(filePathname)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePathname, null);

                } else {
                    Playlist playlist = loadPlaylist(filePathname, maxAgeMillis);

                    // Any of the three cancellation signals turns the result into
                    // CANCELLED_LOADING, even when loadPlaylist returned a playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePathname, null);

                    } else {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();

                            broadcast.setAction("com.mivorio.dev821064.app954568.Audio515975.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers calling getSharedPlaylist see the new one.
                            sharedPlaylist = playlist;

                            broadcast.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filePathname);
                            broadcast.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcast);

                        } else {
                            final Intent broadcast = new Intent();

                            broadcast.setAction("com.mivorio.dev821064.app954568.Audio515975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING when the loader was cancelled.
                            broadcast.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filePathname);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }

            } else if ("com.mivorio.dev821064.app954568.Audio515975.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so the whole expansion works on one playlist even if
                // sharedPlaylist is replaced meanwhile.
                final Playlist currentPlaylist = sharedPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;

                    final int fileArrayId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String toFilePathname = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");

                    // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a path other
                    // than the empty string. A null path passes this test, and savePlaylist then
                    // records ERROR_SAVING.
                    final boolean automatically_SavePlaylistAfterExpanding = !"".equals(toFilePathname) && intent.getBooleanExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist newExpandedPlaylist = null;
                    // A CANCEL received before this point ends the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                final String[] mappedFileReferences = resources.getStringArray(fileArrayId);
                                final String[] mappedTitles = resources.getStringArray(titlesArrayId);
                                final String[] mappedDescriptions = resources.getStringArray(descriptionsArrayId);
                                final String[] mappedTrackTypes = resources.getStringArray(trackTypesArrayId);

                                expander.author = currentPlaylist.author;
                                expander.album = currentPlaylist.album;
                                expander.description = currentPlaylist.description;

                                expander.artwork = currentPlaylist.artwork;

                                // The expander starts from the current playlist's id and title,
                                // copies its author, album, description and artwork, then adds
                                // tracks from the four parallel resource arrays.
                                newExpandedPlaylist = expander.addTracks(mappedFileReferences, mappedTitles, mappedDescriptions, mappedTrackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrived while building takes precedence over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newExpandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, and is
                        // told before sharedPlaylist is replaced.
                        AudioService.playlistExpanded(currentPlaylist);
                        if (newExpandedPlaylist != null) {
                            final Intent broadcast = new Intent();

                            broadcast.setAction("com.mivorio.dev821064.app954568.Audio515975.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            sharedPlaylist = newExpandedPlaylist;

                            broadcast.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", newExpandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs after PLAYLIST_EXPANDED is sent and writes the new
                        // playlist. It moves the status from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        if (automatically_SavePlaylistAfterExpanding) {
                            savePlaylist(newExpandedPlaylist, toFilePathname);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no shared playlist there is nothing to expand and no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.mivorio.dev821064.app954568.Audio515975.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever sharedPlaylist holds at this moment. A null playlist or path ends
                // as ERROR_SAVING.
                savePlaylist(sharedPlaylist, intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME"));

            } else if ("com.mivorio.dev821064.app954568.Audio515975.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is still busy with earlier intents. The CANCEL intent is still passed to super and later
     * reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String startCommand = intent.getAction();

            if ("com.mivorio.dev821064.app954568.Audio515975.PlaylistManager.action.CANCEL".equals(startCommand)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the cancellation for
                // anything still running or pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
