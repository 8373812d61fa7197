/*
 * Loads, expands and saves playlists on an IntentService worker thread and reports each outcome as
 * a local broadcast. It also stores a PlaylistStatus in SharedPreferences so other components can
 * poll it through getStatus. onHandleIntent runs queued intents one at a time and routes them to
 * loadPlaylist, the expand branch or savePlaylist. Expand and save both work on the static
 * currentPlaylist, so a load or setCurrentPlaylist must come first. Cancel is handled in
 * onStartCommand on the main thread, which flags the running loader or expander through volatile
 * fields the worker thread reads.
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

public class Audio516479_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is built from this prefix, while the extras and the
	 * preference file use their own literals.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev821064.app954568.Audio516479.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String PREF_NAME = "com.mivorio.dev821064.app954568.Audio516479.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
	 * onHandleIntent falls back to 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio516479_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Written on the main thread by a cancel intent and read on the worker thread; once set it
	 * stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value written by setStatus; broadcastError and onDestroy read this field
	 * rather than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio516479_PlaylistManager() {
		super("Audio516479_PlaylistManager");
	}

	private android.support.v4.content.LocalBroadcastManager localBroadcaster;

	/**
	 * Static, so it outlives each service instance; successful loads and expansions replace it,
	 * and expand and save read it.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Returns null on every failure path and tells them apart only through the status it sets. For
	 * example, with maxAgeMillis 1000 and a file timestamp 5000 ms before the start, fileAge is
	 * 5000, which is more than 1000, so the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long loadStartTime = System.currentTimeMillis();
				loader.open(this, filename);
				// If the load was cancelled, the status stays as the caller set it (LOADING); if it
				// failed without an exception, it is ERROR_LOADING. Null is returned.
				if ((!loader.isCancelled()) && (!loader.isFailed())) {
					final long fileAge = loadStartTime - loader.timestamp;
					// A negative age means a timestamp later than the load start; that file is
					// also treated as stale, but only when a positive max age was given.
					if (maxAgeMillis > 0
							&& (fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before the loaded broadcast goes
						// out in onHandleIntent.
						AudioService.playlistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * An invalid playlist or filename goes straight to ERROR_SAVING and an error broadcast, with
	 * no attempt to write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Keeping the saving loader in the shared field lets a cancel intent reach it, while
		// onDestroy leaves it alone as long as status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSaved = new Intent();
				playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSaved.putExtra(EXTRA_FILENAME, filename);
				localBroadcaster.sendBroadcast(playlistSaved);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Reads the persisted status, so it works from any component with a context. valueOf throws if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME,
				MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			String statusString = preferences.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			returnValue = PlaylistStatus.valueOf(statusString);
		}
		return returnValue;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so both checks report an
		// expansion in progress.
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREF_NAME,
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers must call setStatus before this to report
	 * the right failure.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(errorIntent);
	}

	@Override
	public void onDestroy() {
		// Don't cancel if saving.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time, in the order they were started.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								86400000L);
				if (filename != null && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked even when a playlist came back, and a cancelled
					// expander left over from an earlier expand also makes this load report
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on success; failed or cancelled
							// loads keep the previous one.
							currentPlaylist = playlist;
							loaded.putExtra(EXTRA_FILENAME, filename);
							loaded.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							localBroadcaster.sendBroadcast(loaded);
						}
					} else {
						Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						localBroadcaster.sendBroadcast(notLoaded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist compressed = Audio516479_PlaylistManager
						.getCurrentPlaylist();
				// Expansion needs the playlist from an earlier load; without one the status
				// becomes ERROR_EXPANDING and the error broadcast carries neither filename nor id.
				if (compressed != null) {
					String playlistId = compressed.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, which passes the empty-string test; savePlaylist
					// then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpand = (!"".equals(filename))
							&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false));
					// This check sees only cancels that arrived before this point; later ones
					// reach the expander through onStartCommand.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compressed.id);
						return;
					} else if (compressed != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									compressed.id, compressed.title);
							if (expander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// The expanded playlist keeps the compressed playlist's metadata,
								// and its tracks come from the four resource string arrays.
								expander.album = compressed.album;
								expander.author = compressed.author;
								expander.artwork = compressed.artwork;
								expander.description = compressed.description;
								playlist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the compressed playlist object, while
						// currentPlaylist is then replaced by the expanded one.
						AudioService.playlistExpanded(compressed);
						if (playlist != null) {
							Intent expanded = new Intent();
							expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expanded.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							localBroadcaster.sendBroadcast(expanded);
						}
						// Saving happens only after the expanded broadcast, so receivers may get
						// PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or an error.
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
				// or filename.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio516479_PlaylistManager
						.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// No-op
			}
		}
	}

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
				// Stopping the service leads to onDestroy, which cancels again any loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
