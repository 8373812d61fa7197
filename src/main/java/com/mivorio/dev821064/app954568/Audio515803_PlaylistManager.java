/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load or expand stores its result in the static
 * lastPlaylist. A later expand or save reads its input from lastPlaylist, so a load or
 * setLastPlaylist must come first. Each step records a PlaylistStatus both in a volatile field and
 * in private shared preferences, and the static is...() helpers read the preferences copy from
 * other components. A cancel intent is caught in onStartCommand on the main thread, so it reaches
 * running work before the queue gets to it.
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

public class Audio515803_PlaylistManager extends IntentService {

	/**
	 * Prefix shared by every action and broadcast name below; getActionPrefix returns it to other
	 * classes.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev821064.app954568.Audio515803.PlaylistManager.";
	private static final String ACTION_LOAD = "com.mivorio.dev821064.app954568.Audio515803.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev821064.app954568.Audio515803.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev821064.app954568.Audio515803.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev821064.app954568.Audio515803.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev821064.app954568.Audio515803.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev821064.app954568.Audio515803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev821064.app954568.Audio515803.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev821064.app954568.Audio515803.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev821064.app954568.Audio515803.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is an empty string; see the expand branch of onHandleIntent.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file and key that hold the latest status as an enum name, written by setStatus
	 * and read by readStatus.
	 */
	private static final String PREFS = "com.mivorio.dev821064.app954568.Audio515803.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Written by the worker thread, but read and cancelled from onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand and never cleared in this class, so every
	 * later load or expand handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives a single service instance and is shared through
	 * getLastPlaylist and setLastPlaylist; it holds the latest loaded or expanded playlist.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Assigned in onCreate, which runs before any intent is handled; every broadcast below goes
	 * through it.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio515803_PlaylistManager() {
		super("Audio515803_PlaylistManager");
	}

	/**
	 * Builds a load request with max age 0, which loadPlaylist treats as accepting a saved
	 * playlist of any age; a load intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio515803_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the read is cancelled, fails, is stale, is missing or cannot be read. If
	 * the read is cancelled, the status stays as the caller left it; if it fails without an
	 * exception, it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader loader = playlistLoader;
		if (loader != null) {
			try {
				long startMillis = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age is measured from when the open started. Example with the one-day
					// default: timestamp 1,000 and start 86,402,000 give an age of 86,401,000,
					// which exceeds 86,400,000, so the result is STALE. A timestamp later than the
					// start gives a negative age and is also stale.
					long ageMillis = startMillis - loader.timestamp;
					// a non-positive max age accepts any saved playlist
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// checks for cancellation and sends its broadcast.
						AudioService.playlistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so any component with a ContextWrapper can call it without the
	 * service running. A missing key gives UNKNOWN, and a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper
				.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other classes supply the input for a later expand or save without a load.
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty name fails at once with ERROR_SAVING and an error
		// broadcast whose filename may be null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the write so that onDestroy leaves this loader uncancelled while
		// the save runs.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		Playlist.PlaylistLoader loader = playlistLoader;

		if (loader == null) {
			return;
		}
		try {
			// The saved broadcast, which carries the filename, goes out only if save returns
			// without an IOException.
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory status and persists its name with commit, which writes synchronously,
	 * so readStatus elsewhere sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends ACTION_ERROR with the current status name, so callers set the failure status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * These checks read the persisted status, not the field, so they reflect the last step any
	 * instance recorded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a running save is left to finish
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Unlike the loader, the expander is cancelled whatever the status.
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread one intent at a time, so the branches never overlap; each branch
	 * records its working status first, and the static checks see it while the work runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// createLoadIntent always passes 0 here; other load intents that omit the extra get
			// one day.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
			// A cancel from onStartCommand or onDestroy overrides whatever loadPlaylist returned,
			// even a loaded playlist.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// A stale, missing or unreadable file is reported as not loaded, carrying the status
			// loadPlaylist set, such as STALE or NOT_FOUND.
			if (loadedPlaylist == null) {
				final Intent notLoadedMsgIntent = new Intent();
				notLoadedMsgIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				notLoadedMsgIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedMsgIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedMsgIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(notLoadedMsgIntent);
				return;
			}

			if (loadedPlaylist != null) {
				final Intent msgIntent = new Intent();
				msgIntent.setAction(ACTION_PLAYLIST_LOADED);
				msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The loaded playlist becomes the input for later expand and save intents.
				lastPlaylist = loadedPlaylist;
				msgIntent.putExtra(EXTRA_FILENAME, filename);
				msgIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				broadcaster.sendBroadcast(msgIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// With no prior load or setLastPlaylist there is nothing to expand, and the error
			// carries neither filename nor id.
			final Playlist tempPlaylist = lastPlaylist;
			if (tempPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = tempPlaylist.id;
			// Each of the four ids must name a string-array resource; the default 0 names none.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename keeps the extra's value, and if
			// that is true the save then fails in savePlaylist with ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, tempPlaylist.id);
				return;
			} else if (tempPlaylist != null) {
				Resources resources = this.getResources();
				if (resources != null) {
					// The expander is seeded with the current playlist's id, title, author, album,
					// description and artwork, and gets its tracks from the four arrays.
					playlistExpander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.title);
					if (playlistExpander != null) {
						final String[] shortNames = resources.getStringArray(filesResId);
						final String[] longNames = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistExpander.author = tempPlaylist.author;
						playlistExpander.album = tempPlaylist.album;
						playlistExpander.description = tempPlaylist.description;
						playlistExpander.artwork = tempPlaylist.artwork;
						expandedPlaylist = playlistExpander.addTracks(shortNames, longNames, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel that arrived while tracks were being added overrides a built playlist.
			if (playlistExpander != null) {
				if (playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.playlistExpanded(tempPlaylist);
				if (expandedPlaylist != null) {
					final Intent msgIntent = new Intent();
					msgIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					lastPlaylist = expandedPlaylist;
					msgIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(msgIntent);
				}

				// The save runs in this same worker pass after the expanded broadcast, so SAVED or
				// ERROR_SAVING replaces EXPANDED as the persisted status.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again; a null lastPlaylist or a null or empty filename ends
			// in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(lastPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel right away instead of waiting behind the queued work
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread before the intent is queued; the flag and the
				// cancelled states are read by the worker thread's checks in onHandleIntent.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels pending or running
				// loader and expander work.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, where its onHandleIntent branch does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
