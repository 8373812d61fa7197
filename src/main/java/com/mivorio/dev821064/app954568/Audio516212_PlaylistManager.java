/*
 * Runs as a queued background service that loads a saved playlist, expands the current one with
 * per-track data read from string-array resources, and saves it, one request at a time on a worker
 * thread. Each request sets a PlaylistStatus that is kept both in a field and in private shared
 * preferences, so static helpers such as isLoading can answer from any context. Results leave
 * through local broadcasts whose names start with the action prefix, and the loaded or expanded
 * playlist is kept in a process-wide static. A CANCEL request is acted on in onStartCommand on the
 * calling thread, flagging whichever loader and expander the worker may be running.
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

public class Audio516212_PlaylistManager extends IntentService {
	/*
	 * PlaylistManager service is used to load, expand and/or save the current
	 * playlist. Expanding a Playlist entails loading supplemental information
	 * for each track from string array resources, such as file locations and
	 * metadata.
	 */

	public static String getActionPrefix() {
		// Prefix for every action and broadcast name; with its final dot removed it also names the
		// preferences file that readStatus and setStatus share.
		return "com.mivorio.dev821064.app954568.Audio516212.PlaylistManager.";
	}

	/**
	 * Builds a LOAD request for the given file with a max age of 0, which makes loadPlaylist skip
	 * the staleness check and read the saved playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio516212_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * Set during EXPAND on the worker thread and read from onStartCommand and onDestroy, hence
	 * volatile, so a CANCEL can stop an expansion in progress.
	 */
	volatile private Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, by a CANCEL in onStartCommand; it then stays set for as long as this
	 * instance lives and makes later LOAD and EXPAND requests report cancellation.
	 */
	volatile private boolean cancelled;
	/**
	 * Replaced by each load or save, so cancellation and onDestroy reach whichever loader was
	 * created last.
	 */
	volatile private Playlist.PlaylistLoader playlistStore;
	/**
	 * In-memory copy of the last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * report its name.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The current playlist is shared statically within the process
	static private Playlist currentPlaylist;

	/**
	 * Created in onCreate; all result and error broadcasts go through it, so they are delivered
	 * only inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio516212_PlaylistManager() {
		super("Audio516212_PlaylistManager");
	}

	/**
	 * Reads the persisted status rather than the field, so callers without the service instance
	 * see what the worker last committed; returns UNKNOWN when no status was ever stored, and
	 * valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		// The name is the prefix minus its trailing dot, e.g. "...Audio516212.PlaylistManager."
		// becomes "...Audio516212.PlaylistManager"; setStatus must build the same name.
		SharedPreferences settings = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				statusValue = PlaylistStatus.valueOf(statusName);
			}
		}
		return statusValue;
	}

	/**
	 * Returns null on every outcome except a fresh read; the status then ends as FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING, while a cancelled open sets none and leaves LOADING in place.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		// Loads the saved Playlist unless it is older than maxAgeMillis
		Playlist playlist = null;
		// Stored in the field before opening so a CANCEL arriving meanwhile can mark this loader
		// cancelled.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			PlaylistStatus errorStatus = null;
			try {
				// Taken before open, so the age compares the file's timestamp with the moment the
				// load began.
				long now = System.currentTimeMillis();
				playlistStore.open(this, playlistFileName);
				// When open was cancelled, no status is set here and null is returned. When it
				// reported an error, the status is ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					// Stale when a positive max age is given and the timestamp is either in the
					// future or older than the limit: with maxAgeMillis 86400000 and a file saved
					// 90000000 ms before now, the age exceeds the limit and the status is STALE;
					// with 0 the file is always read.
					if (!(maxAgeMillis > 0
							&& (now - playlistStore.timestamp < 0 || now - playlistStore.timestamp > maxAgeMillis))) {
						// FRESH is set only after readPlaylist returns; if it throws an
						// IOException the catch below sets ERROR_LOADING instead and the audio
						// service is not told.
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Tell the audio service that the playlist has
						// changed
						AudioService.playlistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.isFailed()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException fnfx) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException iox) {
				iox.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Applied once after the try so the failed-open path and both catch paths share one
			// status write.
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty file name up front; on success the status goes
	 * SAVING then SAVED and PLAYLIST_SAVED is broadcast, while a rejection or IOException ends as
	 * ERROR_SAVING with an error broadcast that names the file only when there is one.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		boolean errorSaving = playlist == null || playlistFileName == null || "".equals(playlistFileName);
		if (!errorSaving) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", playlistFileName);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException iox) {
					iox.printStackTrace();
					errorSaving = true;
				}
			}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio516212_PlaylistManager.currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading as well as LOADING itself.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus statusValue = readStatus(contextWrapper);
		return statusValue == PlaylistStatus.LOADING || statusValue == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, so this is true throughout an expansion even when no save
	 * follows.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus statusValue = readStatus(contextWrapper);
		return statusValue == PlaylistStatus.SAVING || statusValue == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any request is handled, since load, expand and save results are all
		// broadcast through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader busy saving is not marked cancelled on destroy; a pending or running load is,
		// and a running or pending expansion is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time; the LOAD, EXPAND and SAVE
		// branches each persist a status first so the static helpers reflect the work in progress.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(
						"com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");
				// Without the extra the max age defaults to 86400000 ms, one day; createLoadIntent
				// passes 0 instead.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if (playlistFileName != null && !"".equals(playlistFileName)) {
					Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
					// Cancellation is checked after loading returns, from the flag, the loader or
					// the expander; a cancelled load is reported as CANCELLED_LOADING even if a
					// playlist was read.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes the process-wide current playlist before
								// the broadcast goes out, so receivers calling getCurrentPlaylist
								// see it.
								currentPlaylist = playlist;
								loadedIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", playlistFileName);
								loadedIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// A null result carries the status that explains it, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", playlistFileName);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					// A null or empty file name never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}

			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the current playlist as it stands now; without one it fails
				// with ERROR_EXPANDING and an error broadcast carrying neither file name nor id.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String playlistToExpandIdentifier = playlistToExpand.id;
					Playlist expandedPlaylist = null;
					// Each resource id falls back to 0 when its extra is missing.
					int filesResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistFileName = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a file name other than empty; a null name passes
					// this check and then fails in savePlaylist as ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before the slow work so a CANCEL can reach it;
							// the builder takes the playlist's id, title, author, description,
							// artwork and album, then the four string arrays.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeResources = resources.getStringArray(trackTypesResId);
								expander.author = playlistToExpand.author;
								expander.description = playlistToExpand.description;
								expander.artwork = playlistToExpand.artwork;
								expander.album = playlistToExpand.album;

								expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypeResources).build();
							}
						}
					}
					// A cancel that lands during addTracks or build is reported as
					// CANCELLED_EXPANDING with the playlist id.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandIdentifier);
					} else {
						if (expandedPlaylist != null) {
							// Order here is status EXPANDED, audio service notified, current
							// playlist swapped and broadcast, then the optional save, which moves
							// the persisted status on to SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);

							// Tell the audio service that the playlist has changed
							AudioService.playlistExpanded(playlistToExpand);

							if (expandedPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								expandedIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, playlistFileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistToExpandIdentifier);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this request is handled, not when it was
				// sent.
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, ahead of the queued work, so a CANCEL
		// can flag the loader and expander while the worker is busy; the CANCEL intent is still
		// queued by super.onStartCommand and does nothing in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();

			// Process cancellation first so it can be done in parallel
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service after flagging, so onDestroy then runs its own cancellation of
				// anything still pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Always carries the current status name; file name and playlist id are added only when not
	 * null, so receivers must treat both as optional.
	 */
	private void broadcastError(String playlistFileName, String playlistIdentifier) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS", status.name());
		if (playlistFileName != null) {
			errorIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", playlistFileName);
		}
		if (playlistIdentifier != null) {
			errorIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", playlistIdentifier);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Updates the field first, then commits synchronously to the preferences file readStatus uses,
	 * so the new status is visible there as soon as this returns.
	 */
	private void setStatus(PlaylistStatus statusValue) {
		this.status = statusValue;
		SharedPreferences settings = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", statusValue.name());
				editor.commit();
			}
		}
	}

}
