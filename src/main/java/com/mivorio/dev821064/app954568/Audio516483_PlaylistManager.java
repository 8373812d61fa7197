package com.mivorio.dev821064.app954568;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs one request at a time on its worker thread. onStartCommand runs on the main
 * thread, so fields shared between the two are volatile.
 */
public class Audio516483_PlaylistManager extends IntentService {
	// actions this IntentService can perform
	public static final String ACTION_LOAD = "com.mivorio.dev821064.app954568.Audio516483.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev821064.app954568.Audio516483.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev821064.app954568.Audio516483.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev821064.app954568.Audio516483.PlaylistManager.action.CANCEL";
	
	
	/**
	 * This is static, so it outlives each service instance. A successful load or expansion sets
	 * it, and expand and save read it.
	 */
	private static Playlist currentPlaylist=null;
	
	/**
	 * Extra keys use a shorter prefix than the action and broadcast names. getActionPrefix() does
	 * not match them.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID";
	
	// broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev821064.app954568.Audio516483.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev821064.app954568.Audio516483.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev821064.app954568.Audio516483.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev821064.app954568.Audio516483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev821064.app954568.Audio516483.PlaylistManager.broadcast.ERROR";

    
	/**
	 * This copy is used for broadcasts. Static callers have no instance, so they read the copy
	 * persisted by setStatus().
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ACTION_CANCEL sets this, and nothing clears it. A fresh service instance starts with it
	 * false.
	 */
	private volatile boolean cancelled; //is set to true by ACTION_CANCEL intents in onStartCommand()
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates the service and names its worker thread.
	 */
	public Audio516483_PlaylistManager() {
		// This names the worker thread.
		super("Audio516483_PlaylistManager");
	}

	
	/**
	 * Creates an intent for this service to perform action ACTION_LOAD with the given parameters.
	 * The max age is set to 0, so the loaded playlist never expires.
	 *
	 * @param context The context to use
	 * @param filename The filename of the playlist to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio516483_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// The long literal matters. An int extra would not be read by getLongExtra, so the one-day
		// default would apply instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	

	/**
	 * Loads a playlist from a file, checking whether the playlist was cancelled, loaded successfully or has expired.
	 * @param filename the filename of the playlist to load
	 * @param maxAgeInMillisecs the maximum age in milliseconds. If the playlist is older than this amount,
	 * 							this method will return null, otherwise it returns the loaded playlist.
	 * 							Set to 0 to disable expiry checking
	 * @return the playlist or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		// The new loader is kept in the field so onStartCommand() and onDestroy() can cancel the
		// one that is running.
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				long loadStartTime = System.currentTimeMillis();
				
				playlistLoader.open(this, filename);

				// On the cancel return below, the status is not changed, so it stays LOADING. The
				// error return sets ERROR_LOADING.
				if (playlistLoader.isCancelled()) { //cancelled?
					return null;
				}

				if (playlistLoader.isFailed()) { //error loading playlist?
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				// A negative age means the stored timestamp is after the load began, and it counts
				// as stale. Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms
				// before the start, the playlist is STALE.
				long ageInMillisecs = loadStartTime - playlistLoader.timestamp;
	
				// check if the playlist has expired
				if (maxAgeInMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeInMillisecs)) {
					setStatus(PlaylistStatus.STALE);					
					return null;
				} else {
					// The playlist is built only after it passes the freshness check.
					final Playlist playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);					
					AudioService.playlistLoaded(playlist);
					return playlist;
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;
	}
	
	
	// Reads the last stored status from the shared preferences.
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev821064.app954568.Audio516483.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	
	/**
	 * Action and broadcast names share this prefix. Extra keys do not.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev821064.app954568.Audio516483.PlaylistManager.";
	}

	/**
	 * Sets the static currentPlaylist variable.
	 * 
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio516483_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Saves the given playlist and broadcasts the result
	 * 
	 * @param playlistToSave the playlist to save
	 * @param filename the filename to save the playlist to
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING, the same as
		// an IOException.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);	
			// This replaces playlistLoader, so a cancel during a save targets the save loader.
			// onDestroy() leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
	
			if (playlistLoader == null) {
				return;
			}
	
			try {
				playlistLoader.save(this, filename);
	
				setStatus(PlaylistStatus.SAVED);
	
				// broadcast intent to activities that the playlist has been saved.
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status to the passed value and stores it to persistent storage
	 * 
	 * @param newStatus the new PlaylistStatus to set
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev821064.app954568.Audio516483.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so a static status query made right after this
				// sees the new value.
				editor.commit();
			}
		}
	}


	/**
	 * EXTRA_STATUS reads the current status, so setStatus() must run before this call.
	 */
	private void broadcastError(String filename, String playlistID) {
		// broadcast intent to activities that an error has occurred
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns true if the PlaylistManager is currently expanding a playlist
	 * 
	 * @return true if expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the PlaylistManager is currently expanding or loading a playlist
	 * 
	 * @return true if loading or expanding, false otherwise
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the PlaylistManager is currently saving or expanding a playlist
	 * 
	 * @return true if saving or expanding, false otherwise
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	 
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, which lets a save in progress run on.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) { 
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}



	/**
	 * This is where all the work is done.
	 *
	 * @param intent an Intent carrying the information needed for the action to be performed
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the max age defaults to 1000*60*60*24 = 86,400,000 ms,
				// one day. Zero disables expiry.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l*60*60*24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				
					// Cancellation is checked before the result, so a cancel wins even over a
					// playlist that loaded.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) { //cancelled?
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) { //successful load
						if (loadedPlaylist != null) {
							// broadcast intent to activities that a playlist has been successfully loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is set before the broadcast, so receivers calling
							// getCurrentPlaylist() get the new playlist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}	else { //unsuccessful load
						// broadcast intent to activities that a playlist could not be loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps a concurrent setCurrentPlaylist() from changing the playlist
				// partway through the expansion.
				final Playlist copyOfCurrentPlaylist = currentPlaylist;
				
				if (copyOfCurrentPlaylist != null) {
					String copyOfCurrentPlaylistId = copyOfCurrentPlaylist.id;
				
					// All four resource IDs must be supplied. The default 0 is not a valid
					// resource ID for getStringArray().
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist() then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// initialise the expanded playlist to null.
					Playlist arrangedPlaylist = null;
				
					if (cancelled) { //cancelled?
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, copyOfCurrentPlaylist.id);
						return;
					} else if (copyOfCurrentPlaylist != null) { // a currentPlaylist has been loaded?
						final Resources r = getResources();
					
						if (r != null) {
							playlistExpander = new Playlist.PlaylistExpander(copyOfCurrentPlaylist.id, copyOfCurrentPlaylist.title);
							if (playlistExpander != null) {
								String[] filenames = r.getStringArray(filesResID);
								String[] titles = r.getStringArray(titlesResID);
								String[] descriptions = r.getStringArray(descriptionsResID);
								String[] trackTypes = r.getStringArray(trackTypesResID);
								Playlist.PlaylistExpander expander = playlistExpander;
	
								// Copy some relevant data from the old playlist to the expander
								expander.description = copyOfCurrentPlaylist.description;
								expander.album = copyOfCurrentPlaylist.album;
								expander.author = copyOfCurrentPlaylist.author;
								expander.artwork = copyOfCurrentPlaylist.artwork;
							
								// expand the playlist and build the result
								arrangedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
				
					// onStartCommand() can cancel the expander while expand() runs, so this is
					// checked after building.
					if (playlistExpander != null && playlistExpander.isCancelled()) { //cancelled?
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, copyOfCurrentPlaylistId);
					} else {
						if (arrangedPlaylist != null) { //successful expansion
							setStatus(PlaylistStatus.EXPANDED);		
						
							AudioService.playlistExpanded(copyOfCurrentPlaylist);
						
						
							if (arrangedPlaylist != null) {
								// broadcast intent to activities that the playlist has been expanded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// This is set before the broadcast and before the save, which
								// writes the expanded playlist.
								currentPlaylist = arrangedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, arrangedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						
							if (saveAfterExpanding) {
								savePlaylist(arrangedPlaylist, filename);
							}
	
						} else { //unsuccessful expansion
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, copyOfCurrentPlaylistId);
						}
					}
				} else { // no playlist has been loaded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist() replaces this status with SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here; cancel requests are handled by onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so a cancel takes effect at once instead of
		// waiting behind the current request.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf(); // stop the service, dropping queued requests
		}
		
		// The cancel intent is still queued, and onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}




}
