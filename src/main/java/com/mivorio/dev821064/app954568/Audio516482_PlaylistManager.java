/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the result in a process-wide static playlist and reports each outcome through local
 * broadcasts. Every step writes a status to a volatile field and to private SharedPreferences, so
 * the static readStatus, isLoading, isExpanding and isSaving helpers can check progress from other
 * components through a context. A CANCEL intent is caught in onStartCommand on the main thread,
 * where it sets the cancelled flag and cancels the current loader or expander; the worker checks
 * these after loading or expanding. EXPAND starts from the playlist stored by an earlier load or
 * by setCurrentPlaylist, and can be followed by a save.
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

public class Audio516482_PlaylistManager extends IntentService {
	/**
	 * SharedPreferences file holding the single "STATUS" key, written by setStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev821064.app954568.Audio516482.PlaylistManager";
	
	/**
	 * Static, so it outlives any one service instance. It is set by a successful load or expansion
	 * or by setCurrentPlaylist, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audio516482_PlaylistManager() {
		super("Audio516482_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD request that overrides the one-day default of 86400000 ms that onHandleIntent
	 * applies when the max-age extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516482.PlaylistManager.action.LOAD",
				null, context, Audio516482_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
		// a maximum age of 0 disables the staleness check
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancel, loader failure, staleness, a missing file or an I/O error; all but
	 * the cancel set a status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Stored in the field before opening, so a CANCEL handled on the main thread can mark this
		// loader cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// Taken before open, so the time spent opening does not count toward the playlist's
			// age.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			long playlistAge = now - loader.timestamp;
			// Example: with maxAge 86400000, a timestamp 90000000 ms old gives STALE. A timestamp
			// in the future gives a negative age, which is also STALE. A maxAge of 0 or less skips
			// the check.
			if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.readPlaylist(this);
			// FRESH is set here, but the caller checks the cancel flags afterward, so a playlist
			// read here can still end as CANCELLED_LOADING.
			setStatus(PlaylistStatus.FRESH);
			AudioService.playlistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN until setStatus has written a value. valueOf throws IllegalArgumentException
	 * if the stored string matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String statusStr = settings.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev821064.app954568.Audio516482.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise a
	 * save ends as SAVED with a PLAYLIST_SAVED broadcast, or as ERROR_SAVING with an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Held in the field so onDestroy can see it; onDestroy leaves the loader alone while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev821064.app954568.Audio516482.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is updated before the preferences. commit writes synchronously on the worker
	 * thread, so readStatus elsewhere sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast always carries the current status name, so setStatus must run before this. The
	 * filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent= new Intent();
		broadcastIntent.setAction("com.mivorio.dev821064.app954568.Audio516482.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, just as it counts as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every handler path ends in a broadcast
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is pending or running is marked cancelled unless the status is SAVING. A
		// pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Dispatches on the action. Each branch first persists an in-progress status, so the static
	 * helpers report it for the whole request.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if ("com.mivorio.dev821064.app954568.Audio516482.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");
			// Without this extra, a load rejects files older than one day.
			long maxAge = intent.getLongExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// These checks run after loading finishes, so a cancel that arrived mid-load replaces
			// any result, even FRESH, with CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev821064.app954568.Audio516482.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending, so receivers that call getCurrentPlaylist get this
					// playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev821064.app954568.Audio516482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status is NOT_FOUND, STALE or ERROR_LOADING.
				broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if ("com.mivorio.dev821064.app954568.Audio516482.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// With no current playlist, expansion fails at once with ERROR_EXPANDING and the error
			// broadcast carries no extras.
			Playlist playlist = currentPlaylist;
			String playlistId = null;
			if (playlist != null) {
				playlistId = playlist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// Four string-array resources supply the tracks and are passed to addTracks in the
			// order files, titles, descriptions, track types.
			int filesResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descrsResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
			String filename = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");
			// A save follows only when the extra is true and the filename is not empty. A null
			// filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent
					.getBooleanExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander gets the source id and title, and the lines below carry over
					// its description, artwork, author and album.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descrs = res.getStringArray(descrsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.description = playlist.description;
						expander.artwork = playlist.artwork;
						expander.author = playlist.author;
						expander.album = playlist.album;
						expandedPlaylist = expander.addTracks(
								files, titles, descrs, trackTypes).build();
					}
				}
			}
			// Checked after build, so a cancel during addTracks discards the expanded result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the source playlist object, and this happens before
				// currentPlaylist is replaced by the expanded one.
				AudioService.playlistExpanded(playlist);
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev821064.app954568.Audio516482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					// When a save follows, the final status is SAVED or ERROR_SAVING rather than
					// EXPANDED.
					savePlaylist(expandedPlaylist, filename);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ("com.mivorio.dev821064.app954568.Audio516482.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");
			// Saves whatever is current. With none, savePlaylist sets ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if ("com.mivorio.dev821064.app954568.Audio516482.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a LOAD
	 * or EXPAND is still running on the worker. The CANCEL intent is still queued and does nothing
	 * in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.mivorio.dev821064.app954568.Audio516482.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
