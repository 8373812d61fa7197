package com.mivorio.dev821064.app954568;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev821064.app954568.Playlist.PlaylistExpander;
import com.mivorio.dev821064.app954568.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves a playlist on a background thread.
 * 
 * <p/>Also holds the current Playlist and maintains the current
 * PlaylistStatus.
 * 
 * <p/>Loading is done by invoking the PlaylistManager IntentService:
 * <blockquote><pre>
 * Intent intent = Audio516181_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
 * startService(intent);
 * </pre></blockquote>
 * When the load is complete, and if it does not fail, the loaded playlist can be
 * retrieved via the getCurrentPlaylist() method.
 * 
 * <p/>Saving is done by invoking the PlaylistManager IntentService with an intent
 * configured just like for loading:
 * <blockquote><pre>
 * Intent intent = new Intent(context, Audio516181_PlaylistManager.class);
 * intent.setAction("com.mivorio.dev821064.app954568.Audio516181.PlaylistManager.action.SAVE");
 * intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
 * startService(intent);
 * </pre></blockquote>
 * The PlaylistManager also maintains the current status of the most recent load,
 * expand or save request in the form of a PlaylistStatus. Other components can use
 * the convenience methods isLoading(), isExpanding() and isSavingOrExpanding()
 * to query it.
 * 
 * <p/>During loading, expanding and saving operations, the PlaylistManager broadcasts
 * notifications to registered receivers.
 * 
 * <p/>The notifications include:<ul>
 * <li>PLAYLIST_LOADED</li>
 * <li>PLAYLIST_NOT_LOADED</li>
 * <li>PLAYLIST_SAVED</li>
 * <li>PLAYLIST_EXPANDED</li>
 * <li>ERROR</li>
 * </ul>
 * 
 * <p/>Broadcasting of notifications is done via a LocalBroadcastManager.
 */
public class Audio516181_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast string starts with the value returned by getActionPrefix(). If
	 * that prefix changes, these strings must change with it.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev821064.app954568.Audio516181.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev821064.app954568.Audio516181.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev821064.app954568.Audio516181.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev821064.app954568.Audio516181.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev821064.app954568.Audio516181.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.mivorio.dev821064.app954568.Audio516181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev821064.app954568.Audio516181.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev821064.app954568.Audio516181.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev821064.app954568.Audio516181.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The extra keys use a different prefix from the actions and broadcasts, so they do not start
	 * with getActionPrefix().
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	

	/**
	 * This is static, so it outlives each service instance and is shared with getCurrentPlaylist()
	 * callers. Only a successful load, a successful expand or setCurrentPlaylist() replace it.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * This is the in-memory copy. setStatus() also persists it, so other components can read it
	 * through getStatus().
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These fields are volatile because onStartCommand() and onDestroy() write them on the main
	 * thread while onHandleIntent() runs on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile boolean cancelled;
	private volatile PlaylistExpander playlistExpander;


	/**
	 * Creates the intent for loading a playlist, with no maximum age.  This method
	 * must be used to initiate the loading process, as it populates the intent correctly.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio516181_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 turns off the age check, because loadPlaylist() applies it only to a
		// positive maximum age. Without this extra, onHandleIntent() falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the current playlist. This will be null until the playlist has
	 * been successfully loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Return true if the playlist is currently being loaded or expanded.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return true if the playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return true if the playlist is currently being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the last stored status of the playlist, or UNKNOWN if none
	 * has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This must use the same preferences name and "STATUS" key as setStatus().
		SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev821064.app954568.Audio516181.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf() throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	/**
	 * Returns common prefix used for all actions.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev821064.app954568.Audio516181.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio516181_PlaylistManager() {
		super("Audio516181_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Saving the playlist should not be cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// An expansion is cancelled whatever the status is, even when a save would follow it.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		// IntentService handles requests one at a time on a single worker thread, in the order
		// they arrive.
		if (ACTION_LOAD.equals(action)) {
			// The status is persisted before any work starts, so isLoading() reports true for the
			// whole load.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			boolean isFileOk = true;
			
			// A missing or empty filename goes straight to ERROR_LOADING without creating a
			// loader.
			if (filename == null || "".equals(filename)) {
				isFileOk = false;
			}
			
			if (isFileOk) {
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Nothing in this class ever clears cancelled. Once ACTION_CANCEL arrives, every
				// later load in the same instance reports CANCELLED_LOADING.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// A null result means loadPlaylist() ended as stale, not found or failed.
					// NOT_LOADED carries whatever status that left behind.
					if (playlist != null) {
						if (playlist != null) {
							// Notify interested recipients that the playlist has been loaded
							// and provide the unique ID.
							Intent doneIntent = new Intent();
							doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers already
							// get it from getCurrentPlaylist().
							currentPlaylist = playlist;
							doneIntent.putExtra(EXTRA_FILENAME, filename);
							doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(doneIntent);
						}
					} else {
						// Notify interested recipients that the playlist has NOT been loaded.
						Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_STATUS, status.name());
						errorIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(errorIntent);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			String playlistId = null;
			final Playlist playlist = currentPlaylist;
			if (playlist != null) {
				playlistId = playlist.id;
				// All four resource ids must be supplied, because the default 0 is passed
				// unchanged to getStringArray().
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null filename still passes this test. In that case savePlaylist() rejects it
				// and broadcasts an error with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					// Lookup the string arrays specified in the intent.
					Resources res = getResources();
					if (res != null) {
						// The expander is kept in a field so that ACTION_CANCEL and onDestroy()
						// can cancel it from the main thread.
						playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// Carry the playlist's details over to the expanded playlist.
							playlistExpander.album = playlist.album;
							playlistExpander.description = playlist.description;
							playlistExpander.author = playlist.author;
							playlistExpander.artwork = playlist.artwork;

							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Cancellation is checked first, so a cancelled expansion never replaces
				// currentPlaylist, even if expand() returned a result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, and before
					// currentPlaylist is replaced.
					AudioService.playlistExpanded(playlist);
					
					if (expandedPlaylist != null) {
						// Notify interested recipients that the playlist has been expanded
						// and provide the unique ID.
						Intent doneIntent = new Intent();
						doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is replaced before both the broadcast and the optional
						// save.
						currentPlaylist = expandedPlaylist;
						doneIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						
						broadcastManager.sendBroadcast(doneIntent);
					}
					
					if (saveAfterExpanding) {
						// The save runs on the same worker thread. The status moves from EXPANDED
						// to SAVING, then to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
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
			// SAVING is set first so that onDestroy() leaves the loader running.
			setStatus(PlaylistStatus.SAVING);

			// This saves whatever playlist is current. If none has been loaded, savePlaylist()
			// reports ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}
	
	
	/**
	 * Loads the playlist given by filename.  If maxAgeMillisecs is positive,
	 * a playlist older than that is treated as stale and not returned.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// The loader is stored in a field so that ACTION_CANCEL and onDestroy() can flag it as
		// cancelled.
		playlistLoader = new PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// The time is read before loading, so the time spent loading is not counted toward
				// the playlist's age.
				final long currentTime = System.currentTimeMillis();
				
				playlistLoader.open(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					// A failed load sets ERROR_LOADING, then this returns null. onHandleIntent() then
					// decides between CANCELLED_LOADING and NOT_LOADED.
					if (playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				long ageMillis = currentTime - playlistLoader.timestamp;
				// Example: with a one-day maximum of 86400000 ms, a file modified 25 hours ago is
				// 90000000 ms old and is treated as stale. A negative age, meaning a modification
				// time in the future, is also stale.
				if (maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
					// Stale playlist, abandon load.
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// The playlist is built only after the age check, so a stale file is never built.
				playlist = playlistLoader.readPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService is notified here, before onHandleIntent() stores the playlist in
				// currentPlaylist.
				AudioService.playlistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				// Playlist file does not exist.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	
	/**
	 * Writes a playlist to the file with the requested file name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedPlaylist = false;
		
		// A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// This replaces any earlier loader in the field, so a later cancel targets this save.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					// savedPlaylist becomes true only when save() returns without throwing.
					savedPlaylist = true;

					setStatus(PlaylistStatus.SAVED);
					
					// Notify interested recipients that the playlist has been saved.
					Intent doneIntent = new Intent();
					doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					doneIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(doneIntent);
				} catch (IOException ie) {
					// The exception leaves savedPlaylist false, so the error is reported below.
					ie.printStackTrace();
				}
			}
		}
		
		if (!savedPlaylist) {
			// Not saved for one reason or the other.
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// Notify interested recipients that the playlist has NOT been saved.
			broadcastError(filename, null);
		}
	}


	/**
	 * Stores the status of the playlist manager, both in memory and in
	 * the shared preferences, so that other Services and Activities can
	 * query it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev821064.app954568.Audio516181.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so getStatus() sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	
	/**
	 * Broadcasts the appropriate error when playlist loading, expanding
	 * or saving fails or has been cancelled.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Notify interested recipients of the failure.
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the last status that was set, so callers must call setStatus()
		// before this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		// Optionally add the filename and playlistId to the status notification.
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// NOTE: onStartCommand is called on the main thread, while the intents
		// themselves are handled on a background thread.
		if (intent != null  && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread, possibly while a request is in progress. The loader
			// and expander are only flagged, not interrupted.
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping triggers onDestroy(), which cancels any expansion and any load that is not
			// part of a save.
			stopSelf();
		}
		// The cancel intent is still passed on to onHandleIntent(), where ACTION_CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
