/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through local broadcasts. Callers build intents, with createLoadIntent for loads,
 * and onHandleIntent dispatches on the action: load goes through loadPlaylist, save goes through
 * savePlaylist, and expand can chain into a save. The current playlist lives in the static
 * sharedPlaylist, which a load or expand replaces and a save reads. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so the static isLoading, isSaving and
 * isExpanding checks work without a service instance. Cancel requests are caught in
 * onStartCommand, ahead of the queue.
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

public class Audio515972_PlaylistManager extends IntentService {
	private static final String EXTRA_PREFIX =
		"com.mivorio.dev821064.app954568.PlaylistManager."; //$NON-NLS-1$
	/**
	 * getActionPrefix can run inside these static initializers because it only joins literals with
	 * the compile-time constant PREF_NAMESPACE_SUFFIX. Every action is therefore
	 * "com.mivorio.dev821064.app954568.Audio515972.PlaylistManager." plus its suffix, a different
	 * prefix from EXTRA_PREFIX.
	 */
	private static final String ACTION_LOAD =
    	getActionPrefix() + "action.LOAD";
	private static final String EXTRA_FILENAME = 
	    	EXTRA_PREFIX + "extra.FILENAME"; //$NON-NLS-1$
	private static final String EXTRA_MAX_AGE_MILLISECS = 
	    	EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	private static final String ACTION_EXPAND = 
	    	getActionPrefix() + "action.EXPAND"; //$NON-NLS-1$
	private static final String ACTION_SAVE =
    	getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = 
		getActionPrefix() + "action.CANCEL"; //$NON-NLS-1$
	private static final String EXTRA_FILES_RES_ID = 
		EXTRA_PREFIX + "extra.FILES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TITLES_RES_ID = 
		EXTRA_PREFIX + "extra.TITLES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	private static final String EXTRA_STATUS = 
		EXTRA_PREFIX + "extra.STATUS"; //$NON-NLS-1$
	private static final String EXTRA_PLAYLIST_ID = 
    	EXTRA_PREFIX + "extra.PLAYLIST_ID"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_READY = 
	    	getActionPrefix() + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_ERROR = 
	    	getActionPrefix() + "broadcast.ERROR"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_NOT_READY =
    	getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
    private static final String PREF_NAMESPACE_SUFFIX = ".PlaylistManager"; //$NON-NLS-1$
    private static final String PREFS_NAME =
    	"com.mivorio.dev821064.app954568.Audio515972.PlaylistManager"; //$NON-NLS-1$
    private static final String PREF_STATUS = "STATUS"; //$NON-NLS-1$
    
    /**
     * Volatile because onStartCommand and onDestroy read or change these fields on the main thread
     * while onHandleIntent runs on the IntentService worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty; other components reach it through getSharedPlaylist and setSharedPlaylist.
     */
    private static Playlist sharedPlaylist = null;

	public Audio515972_PlaylistManager() {
		super("Audio515972_PlaylistManager"); //$NON-NLS-1$
	}
	
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, 
				Audio515972_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the staleness check, because loadPlaylist compares ages only
		// when the limit is above zero; without this extra, onHandleIntent would fall back to a
		// one-day limit.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return loadIntent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, the file is not found, or reading
	 * throws. Cancel leaves the status at LOADING. The other cases, failure included, set their own
	 * status, which the NOT_READY broadcast then carries.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long currentTimeMillis = System.currentTimeMillis();
				playlistStore.open(this, playlistFilename);
				if (playlistStore.isCancelled()) {
					return playlist;
				}
				if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Age is measured from the time read before open. With the default limit of
				// 86,400,000 ms, a file stamped 25 hours ago is reported STALE and not read, and
				// so is one stamped in the future, whose age is negative.
				long createdTimeMillis = playlistStore.timestamp;
				long ageMillis = currentTimeMillis - createdTimeMillis;
				if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistStore.readPlaylist(this);
				// FRESH is set and AudioService is told here, before onHandleIntent checks for
				// cancellation, so a cancel arriving now still ends as CANCELLED_LOADING after the
				// service was notified.
				setStatus(PlaylistStatus.FRESH);
				AudioService.playlistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		// If the key is absent the result stays UNKNOWN; the stored string is the enum name
		// written by setStatus.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev821064.app954568.Audio515972" + PREF_NAMESPACE_SUFFIX + "."; //$NON-NLS-1$ //$NON-NLS-2$
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String playlistFilename) {
		// A null playlist, a null filename or an empty filename each ends as ERROR_SAVING with an
		// error broadcast, before any file is touched.
		if (playlistToSave == null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		if (playlistFilename == null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		if ("".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		// SAVING is set before the write, so onDestroy leaves this loader uncancelled while it
		// saves.
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlistToSave);
		if (playlistStore == null) {
			return;
		}
		try {
			playlistStore.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			broadcastManager.sendBroadcast(playlistSavedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so by the time the following broadcast goes out,
		// readStatus in any component already returns the new status.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set it before calling this. The filename and
		// playlist extras are left off when the matching argument is null.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts here and also in isSaving, so during an expand both checks return true.
		return (status == PlaylistStatus.LOADING) || 
					(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || 
					(status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of a save is left alone; otherwise a pending or running loader is
		// marked CANCELLED. A pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent sees this intent only after
			// the work queued ahead of it finishes; the flags set here let the running job notice
			// the cancel. The intent still goes to super and later reaches onHandleIntent, which
			// ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent == null) return;
		String action = workIntent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one
			// day.
			long maxAgeMillis = workIntent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					(24 * 60 * 60 * 1000));
			Playlist playlist = null;
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillis);
			// A cancel from onStartCommand, a cancelled loader or a cancelled expander all turn
			// the result into CANCELLED_LOADING, even if a playlist was already read.
			if ((cancelled) || 
						(playlistStore != null) && (playlistStore.isCancelled()) || 
						(playlistExpander != null) && (playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent playlistReadyIntent = new Intent();
					playlistReadyIntent.setAction(BROADCAST_PLAYLIST_READY);
					playlistReadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the broadcast so receivers that call
					// getSharedPlaylist see the new one.
					sharedPlaylist = playlist;
					playlistReadyIntent.putExtra(EXTRA_FILENAME, filename);
					playlistReadyIntent.putExtra(
							EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(playlistReadyIntent);
				}
			} else {
				Intent playlistNotReadyIntent = new Intent();
				playlistNotReadyIntent.setAction(BROADCAST_PLAYLIST_NOT_READY);
				playlistNotReadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell why no playlist came back.
				playlistNotReadyIntent.putExtra(EXTRA_STATUS, status.name());
				playlistNotReadyIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistNotReadyIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion needs a playlist already in sharedPlaylist, from an earlier load or from
			// setSharedPlaylist; without one the request ends as ERROR_EXPANDING.
			Playlist sourcePlaylist = sharedPlaylist;
			String playlistMarker = null;
			if (sourcePlaylist != null) {
				playlistMarker = sourcePlaylist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist playlist = null;
			// Each extra is a string-array resource id. The four arrays go to addTracks together,
			// and the expander takes id, title, author, album, description and artwork from the
			// source playlist.
			int filesResArrayKey = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResArrayKey = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResArrayKey = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResArrayKey = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String savePlaylistFilename = workIntent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// An empty filename turns off the follow-up save, but a missing one does not:
			// save-after-expanding with no filename ends in ERROR_SAVING inside savePlaylist.
			if (!"".equals(savePlaylistFilename)) {
				saveAfterExpanding = 
					workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else if (sourcePlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					String[] audioFiles;
					String[] audioTitles;
					String[] audioDescriptions;
					String[] audioTrackTypes;
					playlistExpander = 
						new Playlist.PlaylistExpander(
								sourcePlaylist.id, 
								sourcePlaylist.title);
					if (playlistExpander != null) {
						audioFiles = res.getStringArray(filesResArrayKey);
						audioTitles = res.getStringArray(titlesResArrayKey);
						audioDescriptions = res.getStringArray(descriptionsResArrayKey);
						audioTrackTypes = res.getStringArray(trackTypesResArrayKey);
						Playlist.PlaylistExpander pe = playlistExpander;
						pe.author = sourcePlaylist.author;
						pe.album = sourcePlaylist.album;
						pe.description = sourcePlaylist.description;
						pe.artwork = sourcePlaylist.artwork;
						playlist = pe.addTracks(
								audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
					}
				}
			}
			if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistMarker);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the source playlist, while broadcast receivers get the
				// expanded one through sharedPlaylist.
				AudioService.playlistExpanded(sourcePlaylist);
				if (playlist != null) {
					Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sharedPlaylist = playlist;
					playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(playlistExpandedIntent);
				}
				// The save runs synchronously in the same job, so the status moves from EXPANDED
				// to SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, savePlaylistFilename);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistMarker);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = 
				workIntent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever sharedPlaylist holds when this job runs, which may be the result of a
			// load or expand queued earlier.
			savePlaylist(sharedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}
}
