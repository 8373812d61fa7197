/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in
 * private shared preferences, so the static helpers can read progress from any Context without the
 * service instance. The last loaded or expanded playlist is kept in a static field that callers
 * read through getCurrentPlaylist. An expand works on that current playlist, so it needs one set
 * by a load or by setCurrentPlaylist; otherwise it reports ERROR_EXPANDING. Cancel intents take
 * effect in onStartCommand on the main thread, through a volatile flag and the live loader or
 * expander.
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

// Service to load/expand playlist in background
public class Audio516209_PlaylistManager extends IntentService {
	private static final String PACKAGE = "com.mivorio.dev821064.app954568.Audio516209";
	private static final String EXTRA_PACKAGE = "com.mivorio.dev821064.app954568";
	/**
	 * Preference file and key under which setStatus stores the status name and getStatus reads it
	 * back.
	 */
	private static final String PREFS = PACKAGE + ".PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	
	private static final String ACTION_LOAD = PACKAGE + ".PlaylistManager.action.LOAD";	
	private static final String ACTION_CANCEL = PACKAGE + ".PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = PACKAGE + ".PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE + ".PlaylistManager.action.SAVE";
	private static final String BROADCAST_PLAYLIST_LOADED =
		PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		PACKAGE + ".PlaylistManager.broadcast.ERROR";

	/**
	 * Extras use EXTRA_PACKAGE rather than PACKAGE, so their names do not start with
	 * getActionPrefix().
	 */
	private static final String EXTRA_FILENAME =
		EXTRA_PACKAGE + ".PlaylistManager.extra.FILENAME"; // file name (for loading/saving)
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID"; // playlist id
	private static final String EXTRA_MAX_AGE_MILLISECS = // if playlist file age > this
		EXTRA_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS"; // it is stale
	private static final String EXTRA_STATUS = EXTRA_PACKAGE + ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = // files array resource
		EXTRA_PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = // titles array resource
		EXTRA_PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = // descriptions array resource
		EXTRA_PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = // track types array resource
		EXTRA_PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = // after expanding, save playlist
		EXTRA_PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread. playlistLoader also holds the loader that savePlaylist uses to write a
	 * file.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the last persisted status; broadcastError and broadcastPlaylistNotLoaded copy its
	 * name into their broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Set only by a cancel intent in onStartCommand; checked after a load and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Prefix shared by every ACTION_ and BROADCAST_ name here, so a receiver can match them.
	 */
	public static String getActionPrefix() {
		return PACKAGE + ".PlaylistManager.";
	}
	
	/**
	 * A max age of 0 turns off the stale check in loadPlaylist, so the file is read whatever its
	 * age.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio516209_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(STATUS_PREF)) {
				status = PlaylistStatus.valueOf(
						sharedPrefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return Audio516209_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each helper reads the preferences afresh, so it reflects the last status the service
	 * committed.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio516209_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio516209_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets a caller supply the playlist that a later expand or save intent will use.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio516209_PlaylistManager.currentPlaylist = playlist;
	}
	
	public Audio516209_PlaylistManager() {
		super("Audio516209_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// LocalBroadcastManager delivers only to receivers registered in this app's process.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A pending or running loader is marked cancelled except while SAVING, because savePlaylist
	 * reuses the playlistLoader field and that write is left to finish. A pending or running
	 * expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		/*
		 * Cancel any loading or expansion.
		 */
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Each branch sets the status before any broadcast, because the broadcast helpers copy the
	 * current status into their intents.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 1000*60*60*24 = 86,400,000 ms, one day, applies only when the
				// extra is missing; createLoadIntent always puts 0.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				// A null or empty name skips loading and reports ERROR_LOADING, carrying whatever
				// name arrived.
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// The load counts as cancelled if the cancel flag or either worker reports it.
					// An aborted load is not counted here, so it reaches the not-loaded branch
					// with the status ERROR_LOADING.
					if (!cancelled && !(playlistLoader != null && playlistLoader.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled())) {
						if (playlist != null) {
							// Tell the caller we have loaded the playlist
							broadcastPlaylistLoaded(fileName, playlist);
						} else {
							// Tell the caller we have failed to load the playlist
							broadcastPlaylistNotLoaded(fileName);
						}
					} else {
						// This overrides any status loadPlaylist set, FRESH included, and the
						// playlist is not made current.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio516209_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					final String playlistId = playlist.id;
					// A resource id extra that is absent arrives as 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the flag extra is set and the name is not empty. A null name
					// passes here, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point ends the request before any expander
					// is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// Stored in the field before tracks are added, so onStartCommand
								// and onDestroy can cancel it while addTracks runs.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									final Playlist.PlaylistExpander expander = playlistExpander;
									// Copies the source playlist's metadata so the expanded
									// playlist keeps it.
									expander.author = playlist.author;
									expander.album = playlist.album;
									expander.description = playlist.description;
									expander.artwork = playlist.artwork;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel that reached the expander while it was building wins over any
					// result and gives CANCELLED_EXPANDING.
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						if (expandedPlaylist != null) {
							// Tell the caller we have expanded the playlist
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.playlistExpanded(playlist);
							if (expandedPlaylist != null) {
								broadcastPlaylistExpanded(expandedPlaylist);
							}
							// Save the expanded playlist if requested
							if (saveAfterExpanding) {
								// Saving runs after the EXPANDED broadcast, so receivers see
								// EXPANDED first and then SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, the error broadcast carries neither a file name
					// nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist set, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = Audio516209_PlaylistManager.currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
		
	}

	/*
	 * Start command used to cancel loading/expansion as soon as the cancel intent arrives
	 */
	@Override
	public int onStartCommand(final Intent intent,
		final int flags,
		final int startId) {
		// IntentService queues intents for its single worker thread, so a cancel handled only in
		// onHandleIntent would wait behind the running job.
		if (intent!=null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent then does nothing
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Loads the given playlist file; a file older than the maximum age is treated as stale.
	 */
	private Playlist loadPlaylist(final String fileName,
		final long maxAgeMiliSecs) {
		// Returns a playlist only when the file opens, the loader is neither cancelled nor failed,
		// and the file is within the age limit; FRESH or an error status is recorded along the
		// way.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		PlaylistStatus errorStatus = null;
		if (playlistLoader != null) {
			try {
				// The time is taken before open, so the age is measured from the start of the
				// request.
				final long now = System.currentTimeMillis();
				playlistLoader.open(this, fileName);
				// A cancelled load gives no playlist and leaves the status unchanged; an aborted
				// one gives ERROR_LOADING
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long age = now - playlistLoader.timestamp;
					// Example with maxAge 86,400,000: now 100,000,000 and timestamp 5,000,000 give
					// age 95,000,000, so STALE and null. A timestamp later than now gives a
					// negative age, also STALE. A maxAge of 0 skips the check.
					if (maxAgeMiliSecs > 0 && (age < 0 || age > maxAgeMiliSecs)) {
						errorStatus = PlaylistStatus.STALE;
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
				} else if (playlistLoader.isFailed()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// or NOT_FOUND would never be set.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only error outcomes are recorded here; a successful read already set FRESH.
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	/*
	 * Save a playlist synchronously
	 */
	private void savePlaylist(Playlist playlist,
		final String fileName) {
		// An invalid playlist or name and an IOException from save both end in ERROR_SAVING with
		// an error broadcast carrying the name.
		boolean successful = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the field's loader, which is why onDestroy leaves it alone while the
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					successful = true;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (successful) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPrefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor prefsEdit = sharedPrefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(STATUS_PREF, status.name());
				// commit writes synchronously, so getStatus sees the new value before any
				// following broadcast is sent.
				prefsEdit.commit();
			}
		}
	}
	
	/*
	 * Broadcast a playlist loaded, making it the current playlist
	 */
	private void broadcastPlaylistLoaded(final String fileName,
		final Playlist playlist) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so a receiver calling getCurrentPlaylist gets this playlist.
		Audio516209_PlaylistManager.currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		// The playlist is non-null here because onHandleIntent calls this only after checking it.
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistNotLoaded(final String fileName) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(broadcast);	
	}
	
	/*
	 * Broadcast a playlist expanded, making it the current playlist
	 */
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		Audio516209_PlaylistManager.currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistSaved(final String fileName) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastError(final String fileName,
		final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus first; every call in this class
		// does.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

}
