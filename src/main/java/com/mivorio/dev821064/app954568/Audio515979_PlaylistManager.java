/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Every stage records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static isLoading, isExpanding and
 * isSaving checks can read progress from other components. The current playlist lives in a static
 * field that a load or expand replaces and a save reads, which is why an expand or save needs an
 * earlier successful load or setLoadedPlaylist call. Cancel intents are caught in onStartCommand
 * on the main thread, where they flag the loader and expander that the worker checks between
 * stages.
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

public class Audio515979_PlaylistManager extends IntentService {

	/**
	 * Holds the name of the latest status under the STATUS key; setStatus writes it and readStatus
	 * reads it back.
	 */
	private static final String PREFS_FILE =  "com.mivorio.dev821064.app954568.Audio515979.PlaylistManager";
	private static final String PREFS_KEY_PLAYLIST_STATUS = "STATUS";

	/**
	 * Every action and broadcast name below starts with this prefix, while extras use the shorter
	 * EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = 
		"com.mivorio.dev821064.app954568.Audio515979." + "PlaylistManager.";

	// Extras use a prefix without the component name
	private static final String EXTRA_PREFIX = 
		"com.mivorio.dev821064.app954568." + "PlaylistManager.";
	
	/**
	 * Returns the prefix shared by every action and broadcast name declared in this class.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID once the loaded playlist is stored in
	 * loadedPlaylist.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Carries the status name in EXTRA_STATUS, such as STALE or NOT_FOUND, plus the filename.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Always carries the current status name; the filename and playlist id are added only when not
	 * null.
	 */
	public static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";

	private static final String ACTION_LOAD_PLAYLIST =
		ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_SAVE_PLAYLIST =
		ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_EXPAND_PLAYLIST =
		ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";

	private static final String EXTRA_MAX_AGE =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used by a load intent that has no EXTRA_MAX_AGE extra; 86,400,000 = 24 × 60 × 60 × 1000.
	 */
	static final long DEFAULT_MAX_AGE_MILLIS = 86400000; // 1 day
	/**
	 * loadPlaylist runs its age test only when the max age is above zero, so a value of 0 accepts
	 * a file of any age.
	 */
	static final long RELOAD_IMMEDIATELY = 0;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Builds an explicit load intent with no data URI and a max age of RELOAD_IMMEDIATELY, so the
	 * file's timestamp is never compared.
	 */
	static Intent createLoadIntent(Context context, 
			String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST
			,null, context, Audio515979_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, RELOAD_IMMEDIATELY);
		return intent;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio515979_PlaylistManager() { super("Audio515979_PlaylistManager"); }

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and checked on the worker thread after a load and
	 * before an expand.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each loadPlaylist and savePlaylist call; the main thread sets its state to
	 * CANCELLED to stop it.
	 */
	private volatile Playlist.PlaylistLoader 
		loader;

	private volatile Playlist.PlaylistExpander 
		expander;

	/**
	 * Static, so it outlives a single service instance; getLoadedPlaylist and setLoadedPlaylist
	 * share it with other code.
	 */
	private static Playlist loadedPlaylist;
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	/**
	 * EXPANDING also counts as loading, because an expand builds the playlist that a load
	 * produces.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.LOADING.equals(status) 
				|| PlaylistStatus.EXPANDING.equals(status);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.EXPANDING.equals(status);
	}

	/**
	 * EXPANDING also counts as saving, because an expand may end with a save when
	 * SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.SAVING.equals(status) 
				|| PlaylistStatus.EXPANDING.equals(status);
	}

	/**
	 * Returns UNKNOWN when the key is absent; otherwise it maps the stored name back to the enum,
	 * so the value may come from an earlier run of the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = 
			contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

		String statusName;
		if (sp != null 
				&& sp.contains(PREFS_KEY_PLAYLIST_STATUS)) {
			statusName = sp.getString(PREFS_KEY_PLAYLIST_STATUS, 
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}	

		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while a job is
	 * still running instead of waiting behind it. super still queues the intent, which is why
	 * onHandleIntent also has an empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	 * A running loader is left alone while the status is SAVING, so a save in progress is not
	 * switched to CANCELLED; a running or pending expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		
		if (status != PlaylistStatus.SAVING 
				&& loader != null 
				&& (loader.isPending()
					|| loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null 
				&& (expander.isRunning()
					|| expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Retrieve parameters
		           final String filename 
				= intent.getStringExtra(EXTRA_FILENAME);

		           // Defaults to DEFAULT_MAX_AGE_MILLIS when the intent has no max-age extra.
		           long millis = intent.getLongExtra(EXTRA_MAX_AGE, 
		        		   DEFAULT_MAX_AGE_MILLIS);
		           
				Playlist playlist = null;

				// A null or empty filename fails at once with ERROR_LOADING and an error
				// broadcast, without creating a loader.
				if (filename != null && !"".equals(filename)) { 
					playlist = loadPlaylist(filename, millis);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// If the operation was cancelled, 
				// then abort
				if (cancelled 
						|| loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so receivers can fetch it through
						// getLoadedPlaylist.
						loadedPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status says why, e.g. STALE or NOT_FOUND. If the loader reported an
					// error, it is ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Expanding builds on the playlist from an earlier load; without one the job ends
				// with ERROR_EXPANDING.
				Playlist loadedPlaylistFile = loadedPlaylist;
				
				String playlistId = null;
				
				if (loadedPlaylistFile != null) {
					playlistId = loadedPlaylistFile.id;  
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Retrieve parameters
				int filesResId 
					= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

				int titlesResId 
					= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

				int descriptionsResId 
					= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

				int trackTypesResId 
					= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String loadedFrom = intent.getStringExtra(EXTRA_FILENAME);

				// An empty loadedFrom turns off the save; a null loadedFrom passes through, and
				// savePlaylist then rejects the null name with ERROR_SAVING.
				boolean saveAfterExpanding 
					= "".equals(loadedFrom) 
						? false 
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistFile.id);
					return;
				}
				else if (loadedPlaylistFile != null) {
					Resources resources = getResources();

					if (resources != null) { 
						// The expander takes the loaded playlist's id and title and copies its
						// description, album, author and artwork, then adds tracks from the four
						// resource string arrays.
						expander = new Playlist.PlaylistExpander(
								loadedPlaylistFile.id, 
								loadedPlaylistFile.title);

						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							expander.description = loadedPlaylistFile.description;
							expander.album = loadedPlaylistFile.album;
							expander.author = loadedPlaylistFile.author;
							expander.artwork = loadedPlaylistFile.artwork;

							playlist = expander.addTracks(
									files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// If the operation was cancelled, 
				// then abort
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the playlist as it was before expansion, because
					// loadedPlaylist is replaced only in the next block.
					AudioService.playlistExpanded(loadedPlaylistFile);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs on this same worker pass, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, loadedFrom);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// The save writes whatever is in loadedPlaylist at this moment, which includes any
				// change made through setLoadedPlaylist.
				Playlist editedPlaylist = loadedPlaylist;

				final String filename 
					= intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(editedPlaylist, filename);
			}
            else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
            }
        }
    }

	/**
	 * Returns null unless the file was read. On a cancel or failure while opening it stops early,
	 * but only a failure sets ERROR_LOADING. Otherwise the file's age is checked before reading.
	 * For example, with a max age of 86,400,000 and a timestamp 30 hours old, fileAge is
	 * 108,000,000, which is larger, so the result is STALE. A timestamp in the future gives a
	 * negative age and is also STALE.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader  = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before open so the age is measured from the start of the load.
				long now = System.currentTimeMillis();

				loader.open(this, filename);
				
				if (loader.isCancelled() 
						|| loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				long fileAge = now - loader.timestamp;
				if (maxAgeMillis > 0 
						&& (fileAge < 0 
								|| fileAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.readPlaylist(this);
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

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Success sets SAVED and sends the saved
	 * broadcast. Bad arguments or an IOException fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null 
				&& filename != null && !"".equals(filename)) { 
			
			setStatus(PlaylistStatus.SAVING);

			loader  = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the new status can be read through readStatus as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sp = 
			getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the status field as it is now, so callers set the error status first and then call
	 * this method.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
