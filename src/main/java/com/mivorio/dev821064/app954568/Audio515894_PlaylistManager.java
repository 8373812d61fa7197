/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through LocalBroadcastManager. Every status change is written
 * to private SharedPreferences, so the static helpers such as isExpanding can read the last status
 * from any context. A load reads a file through PlaylistLoader and rejects it as STALE when it is
 * older than a maximum age; a success is stored in the static currentPlaylist. An expand builds a
 * new playlist from four string-array resources plus the current playlist's metadata, replaces
 * currentPlaylist and can save the result. A cancel is caught in onStartCommand on the main
 * thread, so it can stop the loader or expander that is running instead of waiting in the queue.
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

public class Audio515894_PlaylistManager extends IntentService {
	/**
	 * Volatile because onHandleIntent writes these fields on the worker thread while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never reset, so every later load or expand handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives the service instance; a successful load, a successful expand or
	 * setCurrentPlaylist sets it, and the save and expand actions read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;

	public static final String PREFIX = "com.mivorio.dev821064.app954568.Audio515894.PlaylistManager.";

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev821064.app954568.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * 86,400,000 ms, which fits in an int before widening; used as the maximum age when a load
	 * intent carries no max-age extra.
	 */
	private static final long ONE_DAY = 1000 * 60 * 60 * 24;

	public Audio515894_PlaylistManager() {
		super("Audio515894_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio515894_PlaylistManager.ACTION_LOAD, null, context,
				Audio515894_PlaylistManager.class);

		intent.putExtra(Audio515894_PlaylistManager.EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check, so a file loaded through this intent
		// is accepted whatever its timestamp.
		intent.putExtra(Audio515894_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}

	/**
	 * Returns null when cancelled, stale, missing or unreadable. On the early cancelled return the
	 * status stays LOADING; on the early failed return it is ERROR_LOADING.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				loader.open(this, filename);

				// Only a failure sets a status here; onHandleIntent decides whether this counts as
				// a cancellation.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// The current time is taken before open, so reading time doesn't count; a
				// timestamp later than now gives a negative age, which is treated as stale.
				long age = now - loader.timestamp;

				// Example: with a one-day limit, a file stamped 25 hours ago has age 90,000,000 >
				// 86,400,000 and is reported STALE without being read.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);

					return null;
				}

				playlist = loader.readPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService hears of the playlist before onHandleIntent checks for cancellation
				// and broadcasts LOADED.
				AudioService.playlistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns the last status saved by setStatus in any instance, or UNKNOWN if none was saved; a
	 * stored string that names no constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFIX, MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast; while status is SAVING, onDestroy leaves the new loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();

				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio515894_PlaylistManager.EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(intent);

				return;
			}
			catch (IOException e) {
				// After the trace, control falls through to the ERROR_SAVING path below.
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated first, so broadcasts that read status.name() carry the new value;
	 * commit writes synchronously, so a readStatus that follows sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences(PREFIX, MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field as the reason, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio515894_PlaylistManager.EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(Audio515894_PlaylistManager.EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(Audio515894_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 *
	 * @return The playlist currently held by the playlist manager.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 *
	 * @param context
	 * @return True if playlist manager is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 *
	 * @param context
	 * @return True if playlist manager is currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 *
	 * @param context
	 * @return True if playlist manager is currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created here, before any onHandleIntent call, because every branch that broadcasts uses
		// it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is not cancelled, so destroying the service
		// doesn't cut the save short.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; createLoadIntent passes 0 to turn the
				// check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);

					// Any of the three cancel signals wins, even over a loaded playlist; a
					// cancelled loader left the status at LOADING, and the else branch replaces it
					// with CANCELLED_LOADING. The expander field may be left over from an earlier
					// expand.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();

								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}

							return;
						}

						// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A playlist must have been loaded or set first; without one the result is
				// ERROR_EXPANDING with neither id nor filename in the broadcast.
				Playlist playlist = getCurrentPlaylist();
				String playlistId = null;

				if (playlist != null) {
					playlistId = playlist.id;

					// All four extras must name string-array resources; the default 0 names no
					// resource.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename still passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.audioFolder);

							if (expander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The loaded playlist's metadata is copied in before addTracks adds the
								// entries from the resources.
								expander.author = playlist.author;
								expander.album = playlist.album;
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expanded = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrives while tracks are added or built is reported as
					// CANCELLED_EXPANDING, even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

						return;
					}

					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the playlist as it was before expansion.
						AudioService.playlistExpanded(playlist);

						if (expanded != null) {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Later save and expand requests use the expanded playlist.
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							// Runs on the same worker thread after the EXPANDED broadcast, so the
							// status moves on from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio515894_PlaylistManager.getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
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

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
