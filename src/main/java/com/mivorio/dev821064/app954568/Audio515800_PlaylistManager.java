/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a fuller playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records its
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * can report progress to other components through any ContextWrapper. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status name. CANCEL is caught in
 * onStartCommand on the main thread, which marks the running loader or expander. EXPAND and SAVE
 * work on the static current playlist, which a LOAD, an earlier EXPAND or setCurrentPlaylist must
 * have set.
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

public class Audio515800_PlaylistManager extends IntentService {
	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast read its name from
	 * here, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by every instance and caller in the process and not persisted, so it starts out null
	 * in a new process even when the stored status names a loaded playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread mark it CANCELLED while the
	 * worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker thread between the steps of
	 * LOAD and EXPAND.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Returns null when loading is cancelled, fails, finds a stale file, or hits an I/O error. On
	 * cancel the status is left unchanged; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		try {
			long now = System.currentTimeMillis();
			loader.open(this, playlistFile);
			if (loader.isCancelled()) {
				// It was cancelled during loading
				return null;
			}
			if (loader.isFailed()) {
				// An error occurred during loading
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// Age is measured from just before opening: with a limit of 86400000, a file stamped
			// 1000 ms earlier has age 1000 and loads as FRESH, while a timestamp later than now
			// gives a negative age and counts as STALE.
			long ageMilliseconds = now - loader.timestamp;
			// A limit of zero or less turns the check off, which is what the 0 from
			// createLoadIntent asks for.
			if (maxAgeMilliseconds <= 0 ||
					(ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
				playlist = loader.readPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// The service is told about the new playlist here, before onHandleIntent stores it
				// as current and broadcasts PLAYLIST_LOADED.
				AudioService.playlistLoaded(playlist);
				
			} else {
				this.setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND rather than as an error, and playlist stays
			// null.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns whatever the last successful LOAD or EXPAND, or setCurrentPlaylist, stored; may be
	 * null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status, so it works from any component without a reference to the
	 * service; UNKNOWN when nothing has been stored yet, and Enum.valueOf throws
	 * IllegalArgumentException if the stored string names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev821064.app954568.Audio515800.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so callers polling either flag see the service
	 * as busy during expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev821064.app954568.Audio515800.PlaylistManager.";
	}

	/**
	 * Builds an explicit LOAD intent for this service; the max-age extra of 0 turns off the
	 * staleness check, whereas an intent without that extra gets the one-day default in
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515800.PlaylistManager.action.LOAD",
                null, context, Audio515800_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", playlistFile);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS",
        		0L); // No maximum age
        return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the filename, or sets
	 * ERROR_SAVING and broadcasts ERROR; a null playlist or a null or empty filename fails before
	 * any write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent intent;

		// Save the previously expanded current playlist
		if (playlist == null || filename == null || "".equals(filename)) {
			// Something bad happened
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Kept in the shared field so that onDestroy, which leaves the loader alone while the
		// status is SAVING, can see it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			intent = new Intent();
			intent.setAction("com.mivorio.dev821064.app954568.Audio515800.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	public Audio515800_PlaylistManager() {
		super("Audio515800_PlaylistManager");
	}

	/**
	 * Editor.commit writes synchronously on the calling thread, so getStatus can read the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev821064.app954568.Audio515800.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the failure status first; filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev821064.app954568.Audio515800.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is under way the loader is not marked CANCELLED on destruction; a pending
		// or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL reaches the worker's
		// loader or expander at once instead of waiting behind the current intent.
		if (intent != null) {
			if ("com.mivorio.dev821064.app954568.Audio515800.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader!= null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev821064.app954568.Audio515800.PlaylistManager.action.LOAD".equals(action)) {
				// The status becomes LOADING before the filename is checked, so pollers see
				// activity even for a request that fails at once.
				this.setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");
				// The default applies only when the extra is absent: 86400000 ms is 24 hours.
				long maxAge = intent.getLongExtra(
						"com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					// Something bad happened
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// Cancellation is checked after loadPlaylist returns, because that method leaves
				// the status unchanged on cancel and it has to become CANCELLED_LOADING here.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					// We've been cancelled. Toss any working playlist and save the new state.
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The STATUS extra tells listeners why: STALE, NOT_FOUND or ERROR_LOADING.
				if (playlist == null) {
					// Tell listeners that no playlist was loaded
					Intent localIntent = new Intent();
					localIntent.setAction("com.mivorio.dev821064.app954568.Audio515800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS", status.name());
					localIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(localIntent);
					return;
				}
				
				// Broadcast an intent to notify the activity that loading is complete
				Intent localIntent = new Intent();
				localIntent.setAction("com.mivorio.dev821064.app954568.Audio515800.PlaylistManager.broadcast.PLAYLIST_LOADED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// The current playlist is replaced only on success, so a failed or cancelled load
				// keeps the previous one.
				currentPlaylist = playlist;

				localIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
				localIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(localIntent);
			} else if ("com.mivorio.dev821064.app954568.Audio515800.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND needs a current playlist, so a LOAD or setCurrentPlaylist must come
				// first; without one it ends as ERROR_EXPANDING.
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				final Playlist unexpanded = currentPlaylist;
				if (unexpanded == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// The id is taken now so that the failure broadcasts below can name the playlist
				// even when expansion produces nothing.
				final String id = unexpanded.id;

				final Resources resources = getResources();
				// Each resource id defaults to 0 when its extra is missing; the four arrays are
				// read and handed together to addTracks.
				final int filesResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");
				// Saving is requested only with a non-empty filename; a null filename still passes
				// this test, and savePlaylist then ends with ERROR_SAVING.
				final boolean save = (!"".equals(filename)) ?
						intent.getBooleanExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) :
						false; // Can't save it if the filename is empty
				if (cancelled) {
					// We've been cancelled. Toss any working playlist and save the new state.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpanded.id);
					return;
				} else {
					if (unexpanded != null && resources != null) {
						expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Metadata is copied from the unexpanded playlist so that the built
							// playlist keeps it alongside the new tracks.
							expander.author = unexpanded.author;
							expander.artwork = unexpanded.artwork;
							expander.album = unexpanded.album;
							expander.description = unexpanded.description;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A CANCEL that arrives during addTracks or build marks the expander, and the
				// result is then thrown away.
				if (expander != null && expander.isCancelled()) {
					// It was cancelled during expansion so the expanded list is useless
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (playlist != null) {							
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.playlistExpanded(unexpanded);
					
					// Broadcast an intent to notify the activity that the expansion is complete
					Intent localIntent = new Intent();
					localIntent.setAction("com.mivorio.dev821064.app954568.Audio515800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The expanded playlist becomes current before the broadcast and before the
					// optional save, so later SAVE and EXPAND intents use it.
					currentPlaylist = playlist;

					localIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(localIntent);

					// The save runs inside the same intent, so the status moves from EXPANDED
					// through SAVING to SAVED or ERROR_SAVING before the next queued intent
					// starts.
					if (save)
						savePlaylist(playlist, filename);
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if ("com.mivorio.dev821064.app954568.Audio515800.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current; a null current playlist or a missing
				// filename extra ends with ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev821064.app954568.Audio515800.PlaylistManager.action.CANCEL".equals(action)) {
				// This is handled in onStartCommand
			}
		}
	}
}
