/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static query methods can read progress from any context without a reference to the service. The
 * last loaded or expanded playlist is kept in a static field, and EXPAND and SAVE work on that
 * field, so a LOAD or a setCurrentPlaylist call must come first. CANCEL is acted on in
 * onStartCommand on the main thread: it sets a flag and cancels the loader or expander that the
 * worker thread checks.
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

public class Audio516169_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
	 * while onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the last value written by setStatus; broadcastError copies its name into the error
	 * intent, and onDestroy reads it so that a running save is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned in onCreate; every result broadcast goes through it and is delivered only inside
	 * this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Preferences file that holds the persisted status under the key STATUS.
	 */
	public static final String PLAYLIST_MANAGER_SHARED_PREFS_NAME = "com.mivorio.dev821064.app954568.Audio516169.PlaylistManager";
	public static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev821064.app954568.Audio516169.PlaylistManager.";
	public static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	public static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
	public static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
	public static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
	public static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";
	public static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.mivorio.dev821064.app954568.PlaylistManager.extra.";
	public static final String PLAYLIST_MANAGER_EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
	public static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
	public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Largest allowed age of the playlist file in milliseconds; a value of 0 or less turns the
	 * staleness check off, and LOAD uses 86400000 (one day) when the extra is absent.
	 */
	public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Shared by all instances and threads; set after a successful load or expansion and read by
	 * EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	public Audio516169_PlaylistManager() {
		super("Audio516169_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a maximum age of 0, so the file is read however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Audio516169_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null, without changing status, when the loader reports cancelled, and with status
	 * ERROR_LOADING when it reports failed. The LOAD
	 * branch treats isCancelled() as a cancelled load.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before opening, so the time spent opening the file does not count towards
				// the file's age.
				final long loadTime = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (playlistLoader.isCancelled())
					return result;
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
				final long lastModified = playlistLoader.timestamp;
				// Example: with maxAgeMillis 86400000 and a file last modified 90000000 ms before
				// loadTime, the age exceeds the limit and the result is STALE and null; a
				// timestamp later than loadTime gives a negative age, which is also STALE.
				final long loadedAgeMillis = loadTime - lastModified;
				if (maxAgeMillis > 0 && (loadedAgeMillis < 0 || loadedAgeMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The audio service gets the playlist before the LOAD branch broadcasts
				// PLAYLIST_LOADED.
				AudioService.playlistLoaded(result);
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the persisted status so callers outside the service can see progress; returns UNKNOWN
	 * when no status has been written yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			return PlaylistStatus.valueOf(statusName);
		}
		return PlaylistStatus.UNKNOWN;
	}


	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Success broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null or empty
	 * filename, or an IOException from save ends in ERROR_SAVING followed by an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean result = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent);
					result = true;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!result) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and persists the name with commit(), which writes synchronously, so a
	 * getStatus call made after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers must set the failure status first; the filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These queries read the persisted status, so they reflect the latest setStatus call from the
	 * worker thread.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any intent reaches onHandleIntent, because every result broadcast
		// uses it.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// if we are already saving (including expanding then saving) then wait for it to
		// finish no matter whether called by user or system
		if (status != PlaylistStatus.SAVING &&
		playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// The expander is cancelled whatever the status, unlike the loader above.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();

		if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
			// LOADING is recorded before the filename check, so isLoadingOrExpanding is true from
			// the start of the request.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAge);
			// A cancel during the load wins whether or not a playlist came back, and it is
			// reported as CANCELLED_LOADING through the error broadcast.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
				(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				if (playlist != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers that call getCurrentPlaylist get
					// this playlist.
					setCurrentPlaylist(playlist);
					loadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					loadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else {
				// Reached when loadPlaylist returned null without a cancel; the status extra tells
				// why, such as NOT_FOUND, STALE or ERROR_LOADING.
				final Intent loadedIntent = new Intent();
				loadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
				loadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(loadedIntent);
			}
		} else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			// Expansion builds on the stored playlist; when none is stored, the else branch
			// reports ERROR_EXPANDING with neither a filename nor an id.
			final Playlist playlist = getCurrentPlaylist();
			Playlist expanded = null;
			if (playlist != null) {
				playlistId = playlist.id;
				// Resource ids of the string arrays that supply the new tracks' files, titles,
				// descriptions and types; each defaults to 0 when its extra is absent.
				final int filesResIid = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
				final int descriptionResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// A null filename passes the empty check, so saving can still be requested;
				// savePlaylist then ends in ERROR_SAVING.
				final boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false));
				// A cancel that arrived before this point stops the request before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expanded playlist keeps the stored playlist's id and title, and the
						// following lines copy its author, album, description and artwork.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResIid);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.author = playlist.author;
							playlistExpander.album = playlist.album;
							playlistExpander.description = playlist.description;
							playlistExpander.artwork = playlist.artwork;
							expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked before the null test, so a cancel during addTracks or build is reported
				// as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// if expanded tell activity
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.playlistExpanded(playlist);
				if (expanded != null) {
					final Intent expandedIntent = new Intent();
					expandedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the stored one before the broadcast, so a
					// later SAVE writes the expanded version.
					setCurrentPlaylist(expanded);
					expandedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expanded.id);
					localBroadcastManager.sendBroadcast(expandedIntent);
				}
				// Runs after the EXPANDED broadcast, so receivers see EXPANDED first and then
				// SAVED or an error.
				if (saveAfterExpand) {
					// save the expanded playlist
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
			// With no stored playlist or no filename, savePlaylist goes straight to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
			savePlaylist(getCurrentPlaylist(), filename);
		} else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Runs on the main thread as soon as the intent arrives, ahead of queued work, so a
			// load or expansion already running can be stopped; the intent is still passed on and
			// later reaches onHandleIntent, which does nothing with it.
			if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Unlike onDestroy, this cancels the loader even while a save is running.
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
