/*
 * Runs playlist work on one background worker thread, taking LOAD, EXPAND and SAVE requests from
 * intents one at a time. A load reads a file, checks its age and publishes the result. An expand
 * builds a larger playlist from the current one plus string-array resources, and can then save it.
 * The static currentPlaylist links these steps: a successful load or expand writes it, and expand
 * and save read it. Every step records its status both in a field and in SharedPreferences, and
 * reports its outcome by local broadcast. CANCEL is handled on the main thread, where it flags the
 * running loader or expander.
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

public class Audio516060_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is shared by every intent. It changes
     * only on a successful load or expand, or through setPlaylist, so it keeps its old value after
     * any failure.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value given to setStatus. sendError and the not-loaded broadcast read this
     * field, so a status must be set before either is sent.
     */
    private volatile PlaylistStatus status;

    /**
     * Written on the worker thread in onHandleIntent and read on the main thread by onStartCommand
     * and onDestroy, which is why this field and the expander are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never reset, so any LOAD or EXPAND this instance handles
     * afterwards ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio516060_PlaylistManager() {
        super("Audio516060_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
        this.loader = null;
        this.expander = null;
        this.cancelled = false;
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent that lacks
     * this extra gets 86400000 ms, one day, instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.action.LOAD", null, context, Audio516060_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, a stale file, a missing file or an I/O error. Stale,
     * missing, I/O and failure cases set their own status; cancel leaves it as LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.open(this, fileName);
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    if (this.loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
                // is 90000000, which is more than the limit, so the result is STALE.
                long age = now - this.loader.timestamp;
                // With a positive maximum age, playlists that are too old or dated in the future are stale
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = this.loader.readPlaylist(this);
                // FRESH is set only after readPlaylist returns, so an IOException while reading
                // still ends as ERROR_LOADING.
                setStatus(PlaylistStatus.FRESH);
                AudioService.playlistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the status that setStatus stored, so other components can ask without a reference to
     * the service. With no stored value it reports UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Matches the start of the action, broadcast and preference names used here, but not the extra
     * keys, which lack the Audio516060 part.
     */
    public static String getPrefix() {
        return "com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.";
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a loader built around the playlist. On success it sets SAVED and broadcasts
     * PLAYLIST_SAVED with the file name. A null playlist, a null or empty name, or an IOException
     * sets ERROR_SAVING and sends an error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step. commit writes at once, so a getStatus
     * call made right after this sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Broadcasts the current status field, plus the file name and playlist id when each is
     * non-null. Callers set the failure status first so that the right status goes out.
     */
    private void sendError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two checks below, this reads the stored status, so it reflects the last step
     * recorded by any instance, even one that has since stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current = getStatus(contextWrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current = getStatus(contextWrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent and its helpers broadcast through this manager, and they run only after
        // onCreate has set it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still running or pending is marked cancelled unless a save is under
        // way, and an unfinished expander is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL takes effect here on the main thread, because onHandleIntent would see it only
        // after the current intent finished. The intent still goes to super and is queued, where
        // onHandleIntent ignores it.
        if (intent != null && "com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file name is checked, so callers of
                // isLoadingOrExpanding see the load as started at once.
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");
                long longExtra = intent.getLongExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(stringExtra, null);
                    return;
                }
                Playlist playlist = loadPlaylist(stringExtra, longExtra);
                // Cancellation is checked before the result, so a playlist read just before a
                // CANCEL arrives is dropped and reported as CANCELLED_LOADING.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(stringExtra, null);
                    return;
                } else if (playlist == null) {
                    // Carries the status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
                    // so receivers can tell why nothing loaded.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", stringExtra);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
                } else if (playlist == null) {
                    return;
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", stringExtra);
                    broadcast.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            } else if ("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist of the last successful load or expand. When
                // there is none, it fails at once with ERROR_EXPANDING.
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                String sourceId = source.id;
                // Each of these four extras names a string-array resource. A missing one defaults
                // to 0, and that value is passed to getStringArray as it is.
                int filesResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String stringExtra = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");
                // An absent FILENAME gives null, and !"".equals(null) is true, so the save flag
                // still applies. savePlaylist then rejects the null name with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(stringExtra) && intent.getBooleanExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the source's id and title, copies its author, album,
                        // description and artwork, then adds tracks from the four arrays before
                        // building.
                        this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.author = source.author;
                            this.expander.album = source.album;
                            this.expander.description = source.description;
                            this.expander.artwork = source.artwork;
                            expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander takes precedence over a built result, so the expanded
                // playlist is thrown away.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, sourceId);
                    return;
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, not the expanded one.
                    // currentPlaylist is replaced only after this call.
                    AudioService.playlistExpanded(source);
                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        broadcast.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs inside this same intent, after the EXPANDED broadcast, so the
                    // status moves on to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, stringExtra);
                        return;
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, sourceId);
                    return;
                }
            } else if ("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE uses whatever currentPlaylist holds when its turn comes, so any LOAD or
                // EXPAND queued ahead of it has already finished.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
