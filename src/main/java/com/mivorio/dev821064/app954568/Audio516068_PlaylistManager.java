/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist through
 * PlaylistLoader, EXPAND rebuilds the in-memory playlist with tracks from string-array resources
 * through PlaylistExpander, and SAVE writes that playlist back out. Results reach other components
 * as local broadcasts. Each step is also recorded as a PlaylistStatus in SharedPreferences, so
 * static helpers such as isLoading can query it from any ContextWrapper. The static loadedPlaylist
 * links the actions: a successful load or expand stores into it, and EXPAND and SAVE read from it,
 * so a LOAD or a setLoadedPlaylist call has to come first. CANCEL is acted on in onStartCommand on
 * the main thread, which sets flags that the worker checks.
 */
package com.mivorio.dev821064.app954568;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev821064.app954568.Playlist.PlaylistExpander;
import com.mivorio.dev821064.app954568.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio516068_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers through getLoadedPlaylist and setLoadedPlaylist, so
     * it keeps its value after the service stops once its queue is empty.
     */
    private static Playlist loadedPlaylist;

    /**
     * The first four are requests handled in onStartCommand and onHandleIntent. The other five are
     * sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * them.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev821064.app954568.Audio516068.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev821064.app954568.Audio516068.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev821064.app954568.Audio516068.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev821064.app954568.Audio516068.PlaylistManager.action.CANCEL";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev821064.app954568.Audio516068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev821064.app954568.Audio516068.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev821064.app954568.Audio516068.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev821064.app954568.Audio516068.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.mivorio.dev821064.app954568.Audio516068.PlaylistManager.broadcast.ERROR";
    
    /**
     * Extra keys use a shorter prefix than the actions, so getActionPrefix does not match them.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because onStartCommand and onDestroy read them on the main thread while
     * onHandleIntent writes them on the worker thread, and a cancel must see the current loader
     * and expander.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
    /**
     * Holds the last status set by setStatus; broadcastError and the not-loaded broadcast copy its
     * name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    
    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist however old. An intent without
     * this extra gets a 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio516068_PlaylistManager.ACTION_LOAD, null, context, Audio516068_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    
    /**
     * Returns null when the loader is cancelled or failed, the file is stale or missing, or
     * reading throws. All but a cancel change the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // This local shadows the static field. The static field is set afterwards by
        // broadcastLoadedPlaylist, once onHandleIntent has ruled out a cancel.
        Playlist loadedPlaylist = null;
        
        // The loader is kept in a field so that onStartCommand and onDestroy can mark it CANCELLED
        // while open or readPlaylist is running.
        this.loader = new PlaylistLoader();
        if(this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if(loader.isCancelled() || loader.isFailed()) {
                    if(loader.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // A non-positive maxAge accepts a saved playlist of any age.
                long age = now - loader.timestamp;
                // Example with maxAge 86400000: a timestamp 10 hours old gives an age of 36000000
                // and passes. One 30 hours old gives 108000000 and is STALE. A timestamp ahead of
                // the clock gives a negative age and is also STALE.
                if(maxAge > 0 && (age < 0 || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                loadedPlaylist = loader.readPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                
                // AudioService is told before onHandleIntent sends ACTION_PLAYLIST_LOADED. It is
                // told even if a cancel arrives afterwards and the outcome becomes
                // CANCELLED_LOADING.
                AudioService.playlistLoaded(loadedPlaylist);
                
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return loadedPlaylist;
    }
    
    /**
     * Reads the status persisted by setStatus, so it reflects the latest step of any instance.
     * With no stored value it returns UNKNOWN; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev821064.app954568.Audio516068.PlaylistManager", android.content.Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    
    /**
     * Matches the start of all nine ACTION_ constants, which lets a receiver recognise this
     * service's actions by prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev821064.app954568.Audio516068.PlaylistManager.";
    }
    
    /**
     * The name passed to super becomes the name of the worker thread that IntentService creates.
     */
    public Audio516068_PlaylistManager() {
        super("Audio516068_PlaylistManager");
    }
    
    
    /**
     * Within this class it is called by the two broadcast helpers, so the shared playlist is
     * replaced after a load or expand has passed its cancel check.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING. Otherwise the
     * status moves through SAVING to SAVED or ERROR_SAVING, and each outcome sends
     * ACTION_PLAYLIST_SAVED or ACTION_ERROR with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so that onDestroy sees it; there a loader is not cancelled while
            // the status is SAVING.
            loader = new PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    
    // Keeps the status in memory and persists it so other components can query it.
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev821064.app954568.Audio516068.PlaylistManager", android.content.Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made right after setStatus
                // returns already reads the new value.
                editor.commit();
            }
        }
    }

    
    /**
     * The current status goes into EXTRA_STATUS, so callers set the status before calling this.
     * Filename and playlistId are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Audio516068_PlaylistManager.ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)  { errorIntent.putExtra(EXTRA_FILENAME, filename); }
        if(playlistId != null) { errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(errorIntent);
    }
    
    static  Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
     * expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent is handled, because every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked CANCELLED, so a save under way at
        // destruction is left alone. The expander is cancelled whenever it is pending or running.
        if(this.status != PlaylistStatus.SAVING) {
            if(this.loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(this.expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs requests one at a time in arrival order on the worker thread, so
        // actions never overlap within one service instance.
        if (intent != null) {
            Playlist playlist = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoading turns true even
                // for a request that fails at once.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is 86400000 ms, which is 24 hours;
                // createLoadIntent sends 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(filename != null && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result. A playlist that was fully read is
                    // still dropped and reported as CANCELLED_LOADING if CANCEL arrived in the
                    // meantime.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        
                    } else if(playlist != null) {
                        // This also stores the playlist in the static field for later EXPAND and
                        // SAVE requests.
                        broadcastLoadedPlaylist(filename, playlist);
                        
                    } else {
                        // Covers stale, missing, unreadable and loader-failed results.
                        // EXTRA_STATUS tells which; a loader failure is ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(Audio516068_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                    
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist already held in memory. If there is none, it goes
                // straight to ERROR_EXPANDING with no filename or id.
                playlist = loadedPlaylist;
                if(playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (! "".equals(filename)
                            && intent.getBooleanExtra(Audio516068_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A CANCEL that arrived before this point skips the build. The return ends the
                    // request without reaching the checks below.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                        
                    } else if(playlist != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            // The expander takes the id and title from the current playlist, and
                            // below also its author, album, artwork and description. The rebuilt
                            // playlist keeps that metadata and gains the tracks from the four
                            // arrays.
                            this.expander = new PlaylistExpander(playlist.id, playlist.title);
                            if(this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
    
                                this.expander.author = playlist.author;
                                this.expander.album = playlist.album;
                                this.expander.artwork = playlist.artwork;
                                this.expander.description = playlist.description;
                                Playlist expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                                playlist = expandedPlaylist;
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // A cancel during addTracks or build is checked on the expander itself. It
                    // wins over a built playlist, which is then neither stored nor broadcast.
                    if(expander != null && expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);

                    } else if(playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        AudioService.playlistExpanded(loadedPlaylist);

                        if(playlist != null) {
                            broadcastExpandedPlaylist(playlist);
                        }
                        
                        // What gets saved is the expanded playlist, not the one read at the start,
                        // under the filename from this intent.
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                        
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. The saved playlist is whatever
                // the static field holds, so a preceding LOAD or EXPAND decides its content.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                playlist = loadedPlaylist;
                savePlaylist(playlist, filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }


    /**
     * The parameter shadows the static field. setLoadedPlaylist stores it before the broadcast is
     * sent, so a receiver calling getLoadedPlaylist sees the new playlist.
     */
    private void broadcastLoadedPlaylist(String filename, Playlist loadedPlaylist) {
        if(loadedPlaylist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(Audio516068_PlaylistManager.ACTION_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(loadedPlaylist);
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }


    /**
     * Uses the same order as broadcastLoadedPlaylist: the expanded playlist replaces the shared
     * one before ACTION_PLAYLIST_EXPANDED goes out, carrying only its id.
     */
    private void broadcastExpandedPlaylist(Playlist expandedPlaylist) {
        if(expandedPlaylist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(Audio516068_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(expandedPlaylist);
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(expandedIntent);
        }
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is caught here because onHandleIntent would see it only after the queued work
        // ahead of it had finished.
        if(intent != null) {
            String action = intent.getAction();
            if(Audio516068_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // The LOAD and EXPAND paths check this flag. The loader state and expander.cancel
                // reach work that is already running.
                cancelled = true;
                if(loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // stopSelf requests that the service stop, and onDestroy then applies its own
                // cancel checks.
                stopSelf();
            }
        }
        
        // The cancel intent is still passed to super, which queues it; onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
