/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so other components can poll it through the static
 * getStatus helpers. A load stores its result in the static currentPlaylist, and later EXPAND and
 * SAVE requests act on that shared playlist, so one must be loaded or set first. A CANCEL request
 * is caught in onStartCommand on the calling thread. It sets flags that the worker thread checks
 * after a load or expansion.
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

public class Audio516211_PlaylistManager extends IntentService {
	
	/**
	 * Preferences file holding only the last status name, under PREF_STATUS.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev821064.app954568.Audio516211.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = "com.mivorio.dev821064.app954568.Audio516211.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev821064.app954568.Audio516211.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev821064.app954568.Audio516211.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev821064.app954568.Audio516211.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev821064.app954568.Audio516211.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev821064.app954568.Audio516211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev821064.app954568.Audio516211.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev821064.app954568.Audio516211.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev821064.app954568.Audio516211.PlaylistManager.broadcast.ERROR";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy write or read them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it is shared by every instance of the service and outlives onDestroy while the
	 * process lives.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager localBroadcastManager;
		
	public Audio516211_PlaylistManager() {
		super(Audio516211_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A maximum age of 0 disables the age check in loadPlaylist, so the file is read however old
	 * it is; without this extra, onHandleIntent would fall back to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent ret = new Intent(Audio516211_PlaylistManager.ACTION_LOAD, null, context, Audio516211_PlaylistManager.class);
		ret.putExtra(Audio516211_PlaylistManager.EXTRA_FILENAME, filename);
		ret.putExtra(Audio516211_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0); 
		return ret;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist ret = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before open, so the age is measured from the start of this load.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long playlistAge = now - playlistLoader.timestamp;
					// Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms old,
					// the playlist is STALE and not read. A timestamp in the future gives a
					// negative age, which is also STALE unless the limit is 0 or less.
					if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
						ret = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(ret);
					} else {
						setStatus(PlaylistStatus.STALE);
					}		
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null means stale, not found, failed or cancelled. If the loader reports cancel without
		// throwing, the status is left unchanged; an error without throwing sets ERROR_LOADING.
		return ret;
	}
	
	/**
	 * Sends PLAYLIST_SAVED on success; empty or null input and IO failures both end as
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
			
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}				
		}
	}
	
	/**
	 * Both the field and the preference are updated; commit writes synchronously, so a getStatus
	 * call made right after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name, so callers set the failure status first and receivers learn
	 * the reason from EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		 broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		 broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		 if (filename != null) {
			 broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		 }
		 if (playlistId != null) {
			 broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		 }
		 localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// Only names written by setStatus are expected here; a stored name matching no
				// constant makes valueOf throw.
				ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving below counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev821064.app954568.Audio516211.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needed before any broadcast; every send in this class uses this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone, so the write is not marked
		// cancelled when the service is destroyed.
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		// setStatus runs before the filename is checked, so an empty name moves from LOADING
		// straight to ERROR_LOADING.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 24 Hours
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel is checked before the result, so a load cancelled after the loader had
				// already read a playlist is still reported as CANCELLED_LOADING.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here can be STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Reads from currentPlaylist rather than the intent, so a LOAD or setCurrentPlaylist
			// has to have stored a playlist first.
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist playlist = currentPlaylist;
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// All four array ids must be supplied: the default 0 names no resource, and
			// getStringArray throws for it.
			int filesResId = intent.getIntExtra(Audio516211_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(Audio516211_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(Audio516211_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(Audio516211_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Example: with a null filename the empty-string test still passes. If the flag is
			// true, savePlaylist then ends as ERROR_SAVING with an error broadcast.
			boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist ret = null;
			
			// Catches a CANCEL that arrived before this request began; a cancel during expansion
			// is caught by the expander check below.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// These fields are copied so the author, repeat, shuffle and
						// album carry over to the expanded playlist.
						playlistExpander.author = playlist.author;
						playlistExpander.repeatMode = playlist.repeatMode;
						playlistExpander.shuffleMode = playlist.shuffleMode;
						playlistExpander.album = playlist.album;
						ret = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			} 
						
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (ret != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.playlistExpanded(playlist);
				if (ret != null) {
					Intent broadcastIntent = new Intent();
					 broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					 // The expanded playlist replaces the shared current one, so a later SAVE
					 // writes the expanded version.
					 currentPlaylist = ret;
					 broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, ret.id);
					 localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(ret, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			

		} else if (ACTION_SAVE.equals(action)) {
			// Set here and again in savePlaylist; a null currentPlaylist or filename turns it into
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the calling thread before the intent is queued, so it can flag work
			// that is already running on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Without a start id, stopSelf stops the service even if other requests are still
				// queued.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}
}
