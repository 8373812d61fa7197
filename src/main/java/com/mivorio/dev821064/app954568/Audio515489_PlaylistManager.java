/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Cancel requests are caught in onStartCommand
 * on the main thread, which sets volatile flags that the worker, loader and expander check. Every
 * status change is committed to shared preferences, so other components can read it through the
 * static readStatus helpers. The static currentPlaylist links requests: a load or
 * setCurrentPlaylist must come first, because expand and save both work on that playlist.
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

public class Audio515489_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes these while onDestroy and onStartCommand read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Only ever set to true; once set, this service instance treats later load and expand results
	 * as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio515489_PlaylistManager() {
		super("Audio515489_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left unflagged; only a loading loader is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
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
				final String fileName = intent.getStringExtra(PLAYLIST_FILENAME);
				// Without the extra, the age limit is 86400000 ms (one day); createLoadIntent
				// sends 0, which loadPlaylist treats as no limit.
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked after loading, so a cancel that arrives mid-load
					// still yields CANCELLED_LOADING and an error broadcast even if a playlist was
					// read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						Intent msg = new Intent();
						msg.setAction(ACTION_PLAYLIST_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						msg.putExtra(PLAYLIST_FILENAME, fileName);
						msg.putExtra(PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(msg);
					} else {
						Intent msg = new Intent();
						msg.setAction(ACTION_PLAYLIST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						msg.putExtra(PLAYLIST_STATUS, status.name());
						msg.putExtra(PLAYLIST_FILENAME, fileName);
						broadcaster.sendBroadcast(msg);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				int filesArrayId = 0, titlesArrayId = 0, descriptionsArrayId = 0, trackTypesArrayId = 0;
				boolean storeAfter = false;
				String fileName = null;
				// Expanding works on the shared current playlist; without one it fails with
				// ERROR_EXPANDING and a broadcast carrying no ids.
				final Playlist oldPlaylist = currentPlaylist;
				String playlistId = null;
				Playlist newPlaylist = null;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					// All four array ids must name string-array resources; a missing extra leaves
					// 0, which getStringArray cannot resolve and throws
					// Resources.NotFoundException for.
					filesArrayId = intent.getIntExtra(FILES_RES_ID, 0);
					titlesArrayId = intent.getIntExtra(TITLES_RES_ID, 0);
					descriptionsArrayId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					trackTypesArrayId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(PLAYLIST_FILENAME);
					// A null file name still passes this test because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					storeAfter = !"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null)
						do {
							final Resources resources = getResources();
							if (resources == null) {
								break;
							}
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander == null)
								break;
							final String files[] = resources.getStringArray(filesArrayId);
							final String titles[] = resources.getStringArray(titlesArrayId);
							final String descriptions[] = resources.getStringArray(descriptionsArrayId);
							final String trackTypes[] = resources.getStringArray(trackTypesArrayId);
							expander.author = oldPlaylist.author;
							expander.album = oldPlaylist.album;
							expander.description = oldPlaylist.description;
							expander.artwork = oldPlaylist.artwork;
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						} while (false);
					// An expander cancelled mid-run takes precedence over any playlist it built,
					// so nothing is stored or broadcast as expanded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the old playlist before currentPlaylist is
						// replaced by the expanded one.
						AudioService.playlistExpanded(oldPlaylist);
						if (newPlaylist == null) {
						} else {
							Intent msg = new Intent();
							msg.setAction(ACTION_PLAYLIST_EXPANDED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							msg.putExtra(PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(msg);
						}
						if (storeAfter) {
							savePlaylist(newPlaylist, fileName);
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
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(PLAYLIST_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the file opened, was neither cancelled nor failed, and is
	 * fresh enough; otherwise it returns null, with the status recording why.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before opening, so the open itself does not count toward the
				// age.
				final long now = System.currentTimeMillis();
				loader.open(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = now - loader.timestamp;
					// A non-positive limit accepts any age; otherwise a future timestamp (negative
					// age) counts as stale. Example: a limit of 86400000 and a file one hour old
					// give an age of 3600000, so the playlist is read.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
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

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader so that cancel and onDestroy see the saving one; with
			// status SAVING, onDestroy leaves it alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent msg = new Intent();
				msg.setAction(ACTION_PLAYLIST_SAVED);
				msg.addCategory(Intent.CATEGORY_DEFAULT);
				msg.putExtra(PLAYLIST_FILENAME, fileName);
				broadcaster.sendBroadcast(msg);
				// Only a successful save returns here; an invalid argument or an IOException falls
				// through to ERROR_SAVING and an error broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
		// work already running on the worker.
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

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev821064.app954568.Audio515489.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				edit.commit();
			}
		}
	}

	private void broadcastError(final String fileName, final String playlistId) {
		Intent msg = new Intent();
		msg.setAction(ACTION_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status current at the time of the call; the file name and playlist id are
		// added only when non-null.
		msg.putExtra(PLAYLIST_STATUS, status.name());
		if (fileName != null) {
			msg.putExtra(PLAYLIST_FILENAME, fileName);
		}
		if (playlistId != null) {
			msg.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(msg);
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev821064.app954568.Audio515489.PlaylistManager", Context.MODE_PRIVATE);
		// With no stored value the result is UNKNOWN; a stored name that matches no constant makes
		// valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS")) {
			String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	/**
	 * These checks read the persisted status rather than the field, so they work from any
	 * component in the app.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public static final String ACTION_PREFIX = "com.mivorio.dev821064.app954568.Audio515489.PlaylistManager.";
	private static final String PLAYLIST_EXTRA_PREFIX = "com.mivorio.dev821064.app954568.PlaylistManager.extra.";
	private static final String PLAYLIST_FILENAME = PLAYLIST_EXTRA_PREFIX + "FILENAME";
	private static final String MAX_AGE_MILLISECS = PLAYLIST_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PLAYLIST_STATUS = PLAYLIST_EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_ID = PLAYLIST_EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String FILES_RES_ID = PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID = PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

	static Intent createLoadIntent(final Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio515489_PlaylistManager.class);
		intent.putExtra(PLAYLIST_FILENAME, fileName);
		// A max age of 0 disables the freshness check, so the file loads however old it is.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
