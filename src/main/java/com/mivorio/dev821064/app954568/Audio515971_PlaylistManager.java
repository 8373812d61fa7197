/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one intent at a time,
 * and keeps the latest result in a static currentPlaylist that other components reach through the
 * static accessors. Each step records a PlaylistStatus twice: in a volatile field and in private
 * SharedPreferences. The static helpers read that stored value back, so other components can check
 * progress without a reference to the service. Outcomes go out as local broadcasts: loaded, not
 * loaded, expanded, saved, or an error that carries the status name. Expansion works on
 * currentPlaylist, which a successful load or setCurrentPlaylist must set first, and save writes
 * whatever currentPlaylist holds. Cancel is handled on the main thread in onStartCommand, which
 * marks the active loader and expander cancelled so the worker sees it after its current call
 * returns.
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

public class Audio515971_PlaylistManager extends IntentService {

	/**
	 * The loader in use, published here so the main thread can cancel it while the worker runs;
	 * volatile so that write is seen across threads. savePlaylist replaces it with a saving
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The expander of the latest expand. It is read and cancelled from onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a cancel intent and checked by the worker after a load returns and
     * before an expansion starts.
     */
    private volatile boolean cancelRequested;
	/**
	 * Static, so the playlist outlives this service instance and is shared with the static
	 * accessors and other classes.
	 */
	private static Playlist currentPlaylist;
    /**
     * In-memory copy of the status also written to preferences. broadcastError and the not-loaded
     * broadcast send its name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

	/**
	 * Preferences file that holds the status under PREFS_STATUS; readStatus and setStatus must use
	 * the same name.
	 */
	private static final String PREFERENCES = "com.mivorio.dev821064.app954568.Audio515971.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
    /**
     * Action strings are built from getActionPrefix, so intents only match if they use exactly
     * these constants.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID";

	public static String getActionPrefix() {
		return "com.mivorio.dev821064.app954568.Audio515971.PlaylistManager.";
	}

	public Audio515971_PlaylistManager() {
		super("Audio515971_PlaylistManager");
	}

	// A max age of 0 loads the playlist however old it is
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent naming this class, so it is delivered to this service whatever the
		// filters.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio515971_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Created before any intent is handled, so every broadcast below has a manager; broadcasts
        // stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any unfinished work unless a save is in progress
		if (status != PlaylistStatus.SAVING  &&  loader != null  &&  (loader.isRunning()  ||  loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if (expander != null  &&  (expander.isRunning()  ||  expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
                // The flag is checked by onHandleIntent once the running work returns
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which repeats the cancellation checks.
                stopSelf();
			}
		}
		// Cancel intents are still passed on and queued, and they reach onHandleIntent, where they
		// do nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // A null or empty filename fails at once with ERROR_LOADING; with null, the error
		        // broadcast carries no filename extra.
		        if (filename == null  ||  "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
		            return;
		        }
				// With no extra the limit is 86400000 ms (24 hours); createLoadIntent always
				// passes 0.
				Playlist playlist = loadPlaylist(filename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L));
				// && binds tighter than ||, so this is true if a cancel was requested or either
				// the loader or the expander reports cancelled.
				if (cancelRequested  ||  loader != null  &&  loader.isCancelled()  ||  expander != null  &&  expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);	                
	                return;
				}
				if (playlist != null) {
                    if (playlist != null) {
                        // Playlist loaded
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only when a load succeeds; failures leave
                        // the previous playlist in place.
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
				} else {
					// Unable to load playlist
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
				Playlist playlist = null;
                // A local snapshot that shadows the static field, so the whole expansion uses one
                // playlist even if setCurrentPlaylist runs meanwhile.
                Playlist currentPlaylist = Audio515971_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = currentPlaylist.id;
				// A missing extra leaves 0, which is not a valid resource ID, so getStringArray
				// would throw Resources.NotFoundException; callers must supply all four IDs.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so saving can still be requested;
                // savePlaylist then rejects null and ends with ERROR_SAVING.
                final boolean expandAndSave = !"".equals(filename)  &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
				// Cancel is checked before any resources are read, so a cancelled expansion builds
				// nothing.
				if (cancelRequested) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander starts from the current playlist's id and title and
                        // copies its metadata before the four resource arrays are passed to
                        // addTracks.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title); 
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = currentPlaylist.author;
                            expander.description = currentPlaylist.description;
                            expander.artwork = currentPlaylist.artwork;
                            expander.album = currentPlaylist.album;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
				} else {
                    playlist = null;  
				}
				// Checked again after building, to catch a cancel that arrived during addTracks or
				// build.
				if (expander != null  &&  expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
				}
				if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This receives the local snapshot, the playlist before expansion; the static
                    // field is replaced by the built result just below.
                    AudioService.playlistExpanded(currentPlaylist);
	                // Playlist expanded
	                Intent localIntent = new Intent();
	                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (playlist != null) {
                        Audio515971_PlaylistManager.currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
	                // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after a save the
	                // stored status is no longer EXPANDED.
	                if (expandAndSave) {
	                    savePlaylist(playlist, filename);
	                }
				} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio515971_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or a missing or empty filename ends as ERROR_SAVING with
				// an error broadcast.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file opens and is fresh enough. Otherwise it returns null
	 * and leaves STALE, NOT_FOUND or ERROR_LOADING as the status, or leaves LOADING if the loader
	 * was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Published before open so a cancel on the main thread can mark this loader while it is
		// working.
		this.loader = loader;
		if (loader != null) {
            // Holds the outcome of a caught exception; it is applied after the try so either catch
            // path sets the status once.
            PlaylistStatus status = null;
			try {
				// Taken before open, so time spent opening the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled()  ||  loader.isFailed()) {
					// A cancelled loader reports no status here; a failed one reports ERROR_LOADING
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// A playlist older than the allowed age is reported as stale instead of being read
					long age = now - loader.timestamp;
					// Example: with a max of 86400000 ms and a timestamp 90000000 ms before now,
					// age 90000000 exceeds the max and gives STALE without reading. A timestamp in
					// the future gives a negative age and is also stale; a max of 0 skips the
					// check.
					if (maxAgeMilliSecs > 0  &&  (age < 0  ||  age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
					} else {
						// If readPlaylist throws, FRESH and playlistLoaded are skipped and the
						// IOException catch sets ERROR_LOADING.
						playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
                status = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
			if (status != null) {
                setStatus(status);
            }
		}
		return playlist;
	}

    /**
     * Reads the persisted status, so it works from any component with a Context and keeps the last
     * stored value after the service has stopped. It returns UNKNOWN when no status was ever
     * stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN; 
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS) ) {
                // setStatus stores only enum names, so valueOf gets a name it knows.
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    // Status is also stored in preferences so that other components can read it
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                // commit writes synchronously, so a readStatus straight after this sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Always sends the current status field; the filename and playlist id extras are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING without passing
	 * through SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null  &&  filename != null  &&  !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
			// Replacing the field means onDestroy now sees this saving loader, and it leaves it
			// running because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Playlist saved
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent);
				// Returning here skips the error path below, which is reached only on bad
				// arguments or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Couldn't save file
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

    /**
     * Like the other status checks, this reads preferences, so a status left at LOADING or
     * EXPANDING stays that way until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
    }
}
