/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by intent actions that share the getActionPrefix() prefix. Each job records its progress
 * through setStatus, which keeps it in a volatile field and also persists it to SharedPreferences,
 * so static helpers such as readStatus and isExpanding can query it without the service. Results
 * go out as local broadcasts carrying filename and playlist id extras, while the playlist itself
 * is handed over through the static lastPlaylist field, which load and expand overwrite and save
 * reads. A cancel intent is caught in onStartCommand on the main thread, where it sets a flag and
 * cancels the current loader or expander that the worker then checks.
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

public class Audio516048_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and by the static getter and setter; LOAD and EXPAND replace it on
	 * success, and SAVE and EXPAND read it, so a save writes whatever playlist was last loaded,
	 * expanded or set.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Built with getActionPrefix(), a static method returning a constant, so these initializers
	 * can call it during class initialization.
	 */
	private static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
	private static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
	private static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
	private static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST_ACTION = getActionPrefix() + "broadcast.ERROR";
	/**
	 * The same FILENAME_EXTRA and PLAYLIST_ID_EXTRA keys are used both in request intents and in
	 * the result broadcasts.
	 */
	public static final String FILENAME_EXTRA = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String FILES_RES_ID_EXTRA = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String STATUS_EXTRA = "com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the value last persisted by setStatus; broadcastError and the not-loaded broadcast
	 * report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, before any intent is handled, so the broadcast code uses it without a
	 * null check.
	 */
	private LocalBroadcastManager localBroadcastManager;

	public Audio516048_PlaylistManager() {
		super(Audio516048_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(LOAD_ACTION, null, context, Audio516048_PlaylistManager.class);

		// The filename to load
		loadIntent.putExtra(FILENAME_EXTRA, filename);

		// The maximum age for this playlist
		loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L*24*60*60*1000);

		return loadIntent;
	}
	
	/**
	 * Returns the read playlist or null, and when null the status (ERROR_LOADING, STALE,
	 * NOT_FOUND, or LOADING left unchanged after a cancel) says why; the loader goes into the
	 * field so a cancel can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;

		// Create the playlist loader
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Get the current time in millisecs
				long nowMillisecs = System.currentTimeMillis();

				// Attempt to load the playlist
				loader.open(this, filename);

				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// After a cancel the status stays LOADING, and onHandleIntent then sees
					// loader.isCancelled() and reports CANCELLED_LOADING.
					return loadedPlaylist;
				}

				// Check the files age if it's freshness period is specified
				long ageMillisecs = nowMillisecs - loader.timestamp;

				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return loadedPlaylist;
				} else {
					loadedPlaylist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
					// broadcast.
					AudioService.playlistLoaded(loadedPlaylist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN until setStatus has stored something; valueOf needs the stored text to be an
	 * exact PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev821064.app954568.Audio516048.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev821064.app954568" + ".Audio516048.PlaylistManager.";
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * Sets SAVING, writes through a loader wrapping the playlist, then sets SAVED and broadcasts
	 * the filename; a null playlist, a null or empty filename, or an IOException ends in
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field, but onDestroy leaves the loader's state alone while status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					// Add playlist details
					intent.putExtra(FILENAME_EXTRA, filename);

					// And send it to the local broadcast manager
					localBroadcastManager.sendBroadcast(intent);

					// Returning here skips the shared error path below.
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
	 * commit() writes synchronously, so once this returns a static reader such as readStatus sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev821064.app954568.Audio516048.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("STATUS", status.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the status the caller has just set, e.g. CANCELLED_LOADING;
	 * filename and playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add status details
		intent.putExtra(STATUS_EXTRA, status.name());

		if (filename != null) {
			// Add filename
			intent.putExtra(FILENAME_EXTRA, filename);
		}

		if (playlistId != null) {
			// Add playlistId
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}

		// And send it to the local broadcast manager
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * These helpers read only the persisted status, so they work from any ContextWrapper even when
	 * the service is not running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Get the playlist status
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// Get the playlist status
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		// Get the playlist status
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Retrieve the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is marked CANCELLED only when no save is in progress, while the expander is
	 * cancelled in any status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Cancel the loader job (if any)
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel the expander job (if any)
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles one intent at a time on the worker thread; CANCEL intents also arrive here after
	 * onStartCommand has acted on them, and are ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (LOAD_ACTION.equals(action)) {
				// Set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Defaults to one day (86400000 ms) when the extra is absent; createLoadIntent
				// always supplies 0.
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked after loadPlaylist returns because a cancel can come from the main
				// thread during the load; cancelled is never cleared in this class.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Store the loaded playlist
						lastPlaylist = loadedPlaylist;

						// Add loaded playlist details
						loadedIntent.putExtra(FILENAME_EXTRA, filename);
						loadedIntent.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);

						// And send it to the local broadcast manager
						localBroadcastManager.sendBroadcast(loadedIntent);
					}

					return;
				}

				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Add status and filename
				notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
				notLoadedIntent.putExtra(FILENAME_EXTRA, filename);

				// And send it to the local broadcast manager
				localBroadcastManager.sendBroadcast(notLoadedIntent);
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Read once into a local so the whole expansion works on one playlist even if
				// setLastPlaylist runs meanwhile.
				final Playlist currentPlaylist = lastPlaylist;

				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					// Each is an array resource id, and the four string arrays are passed together
					// to addTracks.
					final int filesArrayRes = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesArrayRes = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsArrayRes = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesArrayRes = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					// An empty filename turns the follow-up save off; a null one is not excluded
					// here, but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// Create a new playlist expander
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

							if (expander != null) {
								expander.prefix = currentPlaylist.title;
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.artwork = currentPlaylist.artwork;
								expandedPlaylist = expander.addTracks(resources.getStringArray(filesArrayRes), resources.getStringArray(titlesArrayRes), resources.getStringArray(descriptionsArrayRes), resources.getStringArray(trackTypesArrayRes)).build();
							}
						}
					}

					// A cancel during the build wins over any built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.playlistExpanded(currentPlaylist);

						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Store the expanded playlist
							lastPlaylist = expandedPlaylist;

							// Add expanded playlist details
							expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);

							// And send it to the local broadcast manager
							localBroadcastManager.sendBroadcast(expandedIntent);
						}

						// The save runs after the EXPANDED broadcast, so receivers get EXPANDED
						// first and then a SAVED or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the static field holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist saveMe = lastPlaylist;
				final String filename = intent.getStringExtra(FILENAME_EXTRA);

				savePlaylist(saveMe, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Do nothing
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
	 * cancel reaches a job that is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (CANCEL_ACTION.equals(action)) {
 				// onHandleIntent reads this after the current load and before building an
 				// expansion.
 				cancelled = true;

				// Cancel the loader job (if any)
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Cancel the expander job (if any)
				if (expander != null) {
					expander.cancel();
				}

				// Tell the service to stop
				stopSelf();
			}
		}

		// The CANCEL intent is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
