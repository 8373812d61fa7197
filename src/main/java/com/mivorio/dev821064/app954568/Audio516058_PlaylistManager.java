/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread,
 * with each action carried in an intent. Each step writes a status to SharedPreferences so that
 * other components can poll it through the static helpers, and each outcome goes out as a local
 * broadcast. The static loadedPlaylist is the shared state: loading and expanding replace it,
 * while EXPAND and SAVE read it, so those two actions need a prior successful load or a
 * setLoadedPlaylist call. CANCEL is handled on the main thread in onStartCommand, which flags the
 * loader, the expander and the cancelled field; the worker checks these after its step ends.
 */
package com.mivorio.dev821064.app954568;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev821064.app954568.Playlist.PlaylistExpander;
import com.mivorio.dev821064.app954568.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio516058_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance. It is written by the two success broadcasts
	 * and by setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Only onStartCommand sets this field, and nothing shown resets it, so it stays true for the
	 * rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Without the max-age extra set here, onHandleIntent would default to 86400000 ms, which is
	 * one day.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent i = new Intent("com.mivorio.dev821064.app954568.Audio516058.PlaylistManager.action.LOAD", null, context, Audio516058_PlaylistManager.class);
		i.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", playlistFileName);
		// A max age of 0 disables the staleness check
		i.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	/**
	 * Returns UNKNOWN when no status has been stored. valueOf would throw on a name that is not an
	 * enum constant, but setStatus only ever stores name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev821064.app954568.Audio516058.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			returnValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return returnValue;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}
	/**
	 * The string passed here names the IntentService worker thread.
	 */
	public Audio516058_PlaylistManager() {
		super("Audio516058_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// If this service object is being destroyed while not saving, cancel a loader
		// that is still loading or writing.
		if (this.status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is, including SAVING.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * The in-memory field feeds the STATUS extra of later broadcasts. commit() writes
	 * synchronously, so getStatus already sees the new value when the broadcast that follows is
	 * delivered.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev821064.app954568.Audio516058.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * The IntentService calls this method from the default worker thread
	 * with the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent i) {
		if (i != null) {
			final String action = i.getAction();
			if ("com.mivorio.dev821064.app954568.Audio516058.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = i.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");
				// The one-day default applies only to intents built without createLoadIntent.
				long maxAge = i.getLongExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist pl = null;
				// A null name is left out of the error broadcast, while an empty name is sent as
				// an empty FILENAME extra.
				if (fileName != null && !"".equals(fileName)) {
					pl = loadPlaylist(fileName, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Cancellation is checked only after loadPlaylist returns. By that point a loaded
				// playlist may already have been handed to AudioService.playlistLoaded; it is
				// still not broadcast or stored.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					// Playlist loading was cancelled, ignore any which may have loaded
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else {
					if (pl != null) {
						broadcastLoadedPlaylist(fileName, pl);
					} else {
						// The STATUS extra carries the reason that loadPlaylist recorded, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						broadcastNotLoadedPlaylist(fileName);
					}
				}
				return;
			} else if ("com.mivorio.dev821064.app954568.Audio516058.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Expansion starts from whichever playlist was last loaded or expanded.
				Playlist sourcePlaylist = Audio516058_PlaylistManager.loadedPlaylist;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Each resource id defaults to 0. Resources.getStringArray throws
				// NotFoundException for an id it cannot find, so all four extras have to be
				// supplied.
				int urlsResId = i.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = i.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = i.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResId = i.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileName = i.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");
				// A null fileName still passes the empty-string test, so savePlaylist is called
				// and reports ERROR_SAVING itself.
				boolean savePlaylist = !"".equals(fileName) && i.getBooleanExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// Expand and add playlist
				Playlist pl = null;
				if (cancelled) {
					// Playlist expanding was cancelled, nothing is expanded
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (sourcePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander is kept in the field, not just a local, so that
						// onStartCommand and onDestroy can cancel it while addTracks and build
						// run.
						playlistExpander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (playlistExpander != null) {
							String[] urls    = res.getStringArray(urlsResId);
							String[] titles  = res.getStringArray(titlesResId);
							String[] descs   = res.getStringArray(descriptionsResId);
							String[] types   = res.getStringArray(typesResId);
							PlaylistExpander expander = playlistExpander;
							// Apply the source playlist's props
							expander.author = sourcePlaylist.author;
							expander.album = sourcePlaylist.album;
							expander.description = sourcePlaylist.description;
							expander.artwork = sourcePlaylist.artwork;
							// Load the playlist data
							pl = expander.addTracks(urls, titles, descs, types).build();
						}
					}
				}
				// This catches a cancel that arrived while tracks were being added.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					// Playlist expanding was cancelled, ignore any which may have expanded
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (pl != null) {
					// AudioService receives the source playlist, while the broadcast publishes the
					// expanded one, which replaces loadedPlaylist. The optional save then moves
					// the status on to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.playlistExpanded(sourcePlaylist);
					broadcastExpandedPlaylist(pl);
					if (savePlaylist) {
						savePlaylist(pl, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} else if ("com.mivorio.dev821064.app954568.Audio516058.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is in loadedPlaylist at the moment this request is dequeued.
				savePlaylist(Audio516058_PlaylistManager.loadedPlaylist, i.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME"));
				return;
			} else if ("com.mivorio.dev821064.app954568.Audio516058.PlaylistManager.action.CANCEL".equals(action)) {
				// The cancel work has already been done in onStartCommand, so the queued copy of
				// the intent does nothing here.
				return;
			}
		}
	}
	/**
	 * Load the playlist from storage
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist returnValue = null;
		// The loader is kept in the field so that a cancel from the main thread can reach it while
		// open runs.
		playlistStore = new PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Age is measured from the start of the load. Example: timestamp 1000 and
				// startedAt 5000 give age 4000; with maxAge 3000 that is stale. A negative age,
				// meaning a timestamp in the future, also counts as stale.
				final long startedAt = System.currentTimeMillis();
				playlistStore.open(this, fileName);

				// No playlist is returned here, and a failed load sets ERROR_LOADING.
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					if (playlistStore.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// When the load is cancelled, the status stays LOADING and onHandleIntent
					// reports it through its own cancellation check.
					return null;
				}

				long age = startedAt - playlistStore.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					// Too stale
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					returnValue = playlistStore.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(returnValue);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return returnValue;
	}
	/**
	 * Save the current playlist
	 */
	private void savePlaylist(Playlist toSave, String fileName) {
		// Starting with the error flag true sends a null playlist, or a null or empty name,
		// straight to ERROR_SAVING.
		boolean error = true;
		if (toSave != null && fileName != null && !"".equals(fileName)) {
			error = false;
			setStatus(PlaylistStatus.SAVING);
			// onDestroy leaves this loader alone while the status is SAVING, so a write in
			// progress is not flagged.
			playlistStore = new PlaylistLoader(toSave);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSavedPlaylist(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	private void broadcastSavedPlaylist(String fileName) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.mivorio.dev821064.app954568.Audio516058.PlaylistManager.broadcast.PLAYLIST_SAVED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(loadedIntent);
	}
	private void broadcastLoadedPlaylist(String fileName, Playlist pl) {
		if (pl != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction("com.mivorio.dev821064.app954568.Audio516058.PlaylistManager.broadcast.PLAYLIST_LOADED");
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static field is set before sending, so a receiver calling getLoadedPlaylist gets
			// this playlist.
			Audio516058_PlaylistManager.loadedPlaylist = pl;
			loadedIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", fileName);
			loadedIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", pl.id);
			broadcaster.sendBroadcast(loadedIntent);
		}
	}
	private void broadcastNotLoadedPlaylist(String fileName) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction("com.mivorio.dev821064.app954568.Audio516058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND or
		// ERROR_LOADING.
		notLoadedIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS", status.name());
		notLoadedIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(notLoadedIntent);
	}
	private void broadcastExpandedPlaylist(Playlist pl) {
		if (pl != null) {
			Intent expandedIntent = new Intent();
			expandedIntent.setAction("com.mivorio.dev821064.app954568.Audio516058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// An expansion result replaces the loaded playlist in the same way.
			Audio516058_PlaylistManager.loadedPlaylist = pl;
			expandedIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", pl.id);
			broadcaster.sendBroadcast(expandedIntent);
		}
	}
	/**
	 * STATUS is read from the in-memory field, so callers set the error status first; otherwise a
	 * stale value would be sent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev821064.app954568.Audio516058.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			errorIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	/*
	 * Cancel requests are handled here right away instead of waiting in the worker queue.
	 */
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		if (i != null) {
			String action = i.getAction();
			if ("com.mivorio.dev821064.app954568.Audio516058.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
	    return super.onStartCommand(i, flags, startId);
	}
	public static String getPackagePrefix() {
		// Every action and broadcast string above starts with this prefix.
		return "com.mivorio.dev821064.app954568.Audio516058.PlaylistManager.";
	}
}
