/*
 * Loads, expands and saves a playlist on the IntentService worker thread, recording each stage as
 * a PlaylistStatus both in a volatile field and in private SharedPreferences so that other
 * components can poll it through the static getStatus helpers. The intent action selects load,
 * expand, save or cancel; onHandleIntent dispatches the first three, and results go out as local
 * broadcasts carrying filename, playlist id or status extras. The loaded or expanded playlist
 * lives in a static field, and expand and save both work on it, so a successful load or
 * setCurrentPlaylist must come first. Cancel is acted on in onStartCommand, on the main thread,
 * while a worker call may still be running.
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

public class Audio516485_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev821064.app954568.Audio516485.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev821064.app954568.PlaylistManager.";
	/**
	 * The preferences file is named with the action prefix, and getStatus reads the same file that
	 * setStatus writes.
	 */
	private static final String PREFERENCES_NAME = ACTION_PREFIX;
	private static final String PREFERENCES_KEY_STATUS = "STATUS";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_PARAM_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PARAM_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PARAM_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. This is used only when a load intent lacks the max-age
	 * extra; createLoadIntent always puts 0L, which turns the staleness check off.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours

	/**
	 * Mirrors the persisted value; broadcastError and the NOT_LOADED broadcast send its name as
	 * the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing resets it, so once set, every later load or expand on this instance reports as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced for each load and each save so that onStartCommand and onDestroy act on the loader
	 * currently in use.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Builds an explicit intent for this service; with a max age of 0, a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio516485_PlaylistManager.class);
		intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, each with its own status. A
	 * loader that is cancelled after open leaves the status as it was; a failed one sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the age compares the file's timestamp with the
				// moment loading began.
				final long currentDate = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = currentDate - loader.timestamp;
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms old, age exceeds the
					// limit, so the result is STALE. A timestamp in the future gives a negative
					// age and is stale too.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the loaded broadcast.
					AudioService.playlistLoaded(result);
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// This catch must precede the IOException one, since FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the persisted status, so it works from any context even when the service is not
	 * running; it returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException
	 * for a stored name that is not in the enum.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCES_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Supplies the playlist that the expand and save actions operate on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio516485_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public Audio516485_PlaylistManager() {
		super("Audio516485_PlaylistManager");
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
	 * broadcast; an IOException from save ends the same way.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist in a loader also makes it the loader that onStartCommand would
			// cancel.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(Audio516485_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_PARAM_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the new status is on disk before any broadcast that
	 * follows, and a receiver calling getStatus sees it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and id extras are added only when non-null, so receivers must allow either to be
	 * missing.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audio516485_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path relies on this manager being set here, before any onHandleIntent
		// call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a running or pending loader is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is set before validation, so even a missing filename passes through
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loadPlaylist returns, so a load that completed is still reported
				// as CANCELLED_LOADING, replacing FRESH, if a cancel arrived meanwhile. A
				// cancelled expander left from an earlier expand on this instance has the same
				// effect.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					final Intent intent2 = new Intent();
					if (playlist != null) {
						intent2.setAction(Audio516485_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only when the load succeeds and was not
						// cancelled.
						currentPlaylist = playlist;
						intent2.putExtra(EXTRA_PARAM_FILENAME, filename);
						intent2.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intent2);
					}
				} else {
					final Intent intent2 = new Intent();
					intent2.setAction(Audio516485_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					intent2.putExtra(EXTRA_PARAM_STATUS, status.name());
					intent2.putExtra(EXTRA_PARAM_FILENAME, filename);
					broadcastManager.sendBroadcast(intent2);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist from a prior successful load or from
				// setCurrentPlaylist.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist newPlaylist = null;
				final String oldPlaylistId = playlist.id;
				// Each id defaults to 0 when its extra is absent; all four ids are passed to
				// getStringArray.
				final int resIdFiles = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
				final int resIdTitles = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
				final int resIdDescriptions = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
				final int resIdTrackTypes = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// A null filename passes this test, so saving then depends only on the extra, and
				// savePlaylist rejects the null name with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The new expander keeps the old id and title, copies the remaining
						// metadata, and appends tracks built from four parallel string arrays.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(resIdFiles);
							final String[] titles = resources.getStringArray(resIdTitles);
							final String[] descriptions = resources.getStringArray(resIdDescriptions);
							final String[] trackTypes = resources.getStringArray(resIdTrackTypes);
							final Playlist.PlaylistExpander currentExpander = expander;
							currentExpander.description = playlist.description;
							currentExpander.album = playlist.album;
							currentExpander.author = playlist.author;
							currentExpander.artwork = playlist.artwork;
							newPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that lands during addTracks or build discards the result, even when
				// build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.playlistExpanded(playlist);
					if (newPlaylist != null) {
						final Intent intent2 = new Intent();
						intent2.setAction(Audio516485_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is replaced before the broadcast, so receivers calling
						// getCurrentPlaylist get the expanded playlist.
						currentPlaylist = newPlaylist;
						intent2.putExtra(EXTRA_PARAM_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(intent2);
					}
					if (saveAfterExpanding) {
						// Saving runs within the same worker call, so the status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(newPlaylist, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// SAVING is set before the filename is checked; savePlaylist sets it again when
				// its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect at
		// once instead of waiting behind earlier queued work.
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
		// super queues every intent, CANCEL included, for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
