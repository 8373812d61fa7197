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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio516045_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev821064.app954568.Audio516045.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev821064.app954568.PlaylistManager.extra.";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so one playlist is shared by every instance in the process and outlives this
	 * service; it is written on the worker thread.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These are volatile because onHandleIntent writes them on the worker thread, while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, this stays true for the life of this instance, so later requests to the same
	 * instance are treated as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * For preferences.
	 */
	private static final String SETTINGS_NAME = "com.mivorio.dev821064.app954568.Audio516045.PlaylistManager";
	private static final String SETTING_STATUE_NAME = "STATUS";

	public Audio516045_PlaylistManager() {
		super("Audio516045_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio516045_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
		// age is accepted; this overrides the 24-hour default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent loading does not count toward
				// the age.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				// This returns null; a failure that was not cancelled sets ERROR_LOADING, and the
				// caller decides which broadcast to send.
				if (loader.isCancelled() || loader.isFailed()) {
					// loading was cancelled or failed
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				final long age = now - loader.timestamp;
				// Example: with a max age of 86,400,000 ms (24 hours), a file saved 90,000,000 ms
				// ago is STALE. A negative age, meaning a timestamp in the future, is also STALE.
				// A max age of 0 or less accepts any age.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(playlist);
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
	 * @return the last status of this service. The value is stored in application preferences, so it persists between running instances of
	 *         the service.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SETTING_STATUE_NAME)) {
			// The stored string must be a PlaylistStatus constant name; valueOf throws on any
			// other value, so renaming a constant breaks values already stored.
			status = PlaylistStatus.valueOf(prefs.getString(SETTING_STATUE_NAME, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return Audio516045_PlaylistManager.ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio516045_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Set the status before broadcasting, because broadcastError puts the current status in
		// the intent.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * store the status in preferences so it persists between running instances of this service.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SETTING_STATUE_NAME, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; loaders in any other state are marked
		// cancelled. The expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time, but the processing
	 * happens on a worker thread that runs independently from other application logic. So, if this code takes a long time, it will hold up
	 * other requests to the same IntentService, but it will not hold up anything else.
	 *
	 * @param intent
	 *            The value passed to {@link Context#startService(android.content.Intent)}. This may be null if the service is being
	 *            restarted after its process has gone away, and it had previously returned anything except {@link #START_STICKY_COMPATIBILITY}
	 *            .
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist results = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Used only when the extra is absent: 1000 × 60 × 60 × 24 = 86,400,000 ms.
				// createLoadIntent always passes 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24); // age in milliseconds (24 hours)
				if (filename != null && !"".equals(filename)) {
					results = loadPlaylist(filename, maxAge);
					// A cancel from any source (the flag, the loader or the expander) reports
					// CANCELLED_LOADING instead of a result.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (results != null) {
							if (results != null) {
								final Intent intentResult = new Intent();
								intentResult.setAction(BROADCAST_PLAYLIST_LOADED);
								intentResult.addCategory(Intent.CATEGORY_DEFAULT);
								// Store the playlist before broadcasting, so receivers calling
								// getCurrentPlaylist see the new one.
								setCurrentPlaylist(results);
								intentResult.putExtra(EXTRA_FILENAME, filename);
								intentResult.putExtra(EXTRA_PLAYLIST_ID, results.id);
								broadcastManager.sendBroadcast(intentResult);
							}
						} else {
							final Intent intentResult = new Intent();
							intentResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentResult.addCategory(Intent.CATEGORY_DEFAULT);
							intentResult.putExtra(EXTRA_STATUS, status.name());
							intentResult.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intentResult);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist base = getCurrentPlaylist();
				if (base != null) {
					final String playlistId = base.id;
					// Each resource id defaults to 0, and getStringArray throws for 0. Callers
					// must supply all four ids.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off here. A null filename passes this
					// check, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before expanding, so a cancel already received does no work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					} else if (base != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(base.id, base.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResourceId);
								final String[] titles = res.getStringArray(titlesResourceId);
								final String[] descriptions = res.getStringArray(descriptionsResourceId);
								final String[] trackTypes = res.getStringArray(typesResourceId);
								expander.description = base.description;
								expander.author = base.author;
								expander.artwork = base.artwork;
								expander.album = base.album;
								results = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion takes precedence, even when results were produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (results != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the base playlist, before currentPlaylist is replaced by
						// the expanded one.
						AudioService.playlistExpanded(base);
						if (results != null) {
							final Intent intentResult = new Intent();
							intentResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentResult.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(results);
							intentResult.putExtra(EXTRA_PLAYLIST_ID, results.id);
							broadcastManager.sendBroadcast(intentResult);
						}
						if (saveAfterExpanding) {
							// Saving happens after the EXPANDED broadcast, so its SAVED or error
							// broadcast always comes second.
							savePlaylist(results, filename);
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing, we use onStartCommand so the worker thread can be cancelled
			}
		}
	}

	/**
	 * Called on the main thread for every start request. The cancel action is handled here, so that work in progress on the worker thread
	 * can be stopped.
	 *
	 * @param intent
	 *            The Intent supplied to {@link Context#startService}, as given. This may be null if the service is being restarted after its
	 *            process has gone away, and it had previously returned anything except {@link #START_STICKY_COMPATIBILITY}.
	 * @param flags
	 *            Additional data about this start request.
	 * @param startId
	 *            A unique integer representing this specific request to start.
	 *
	 * @return The value returned by the {@link IntentService} implementation.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread, because onHandleIntent runs queued
			// intents one at a time. A queued cancel would only run after the current work
			// finished.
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
		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
