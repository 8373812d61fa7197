/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * can check progress from any ContextWrapper. A loaded or expanded playlist is kept in a static
 * field, and EXPAND and SAVE act on that field, so they need a successful LOAD or a
 * setCurrentPlaylist call first. CANCEL is handled on the main thread in onStartCommand, which
 * flags the current loader or expander and stops the service.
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
import com.mivorio.dev821064.app954568.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio515802_PlaylistManager extends IntentService {
	/**
	 * The loader, expander and cancel flag are written by the worker thread and read by
	 * onStartCommand and onDestroy on the main thread, hence volatile; the cancel flag is only
	 * ever set to true, never cleared.
	 */
	volatile private PlaylistLoader loader;
	volatile private PlaylistExpander expander;
	volatile private boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service run; it is set by a successful LOAD or EXPAND and by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist; 
	private LocalBroadcastManager broadcastManager;

	public Audio515802_PlaylistManager() {
		super("Audio515802_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", 
								   null, 
								   ctx, 
								   Audio515802_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev821064.app954568.Audio515802.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing was stored yet; valueOf throws IllegalArgumentException for a
	 * stored name that matches no constant, so renamed constants break old stored values.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = ctx.getSharedPreferences("com.mivorio.dev821064.app954568.Audio515802.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS"))
				result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx)) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Returns the playlist only when the file opens and is fresh enough; otherwise returns null
	 * and leaves the reason in the status (STALE, NOT_FOUND or ERROR_LOADING), or leaves LOADING
	 * untouched if the loader was cancelled, which onHandleIntent then detects.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist result = null;			
		long dt;
		
		try {
			loader = new PlaylistLoader();
			if (loader != null) {
				long currentTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with a max age of 86,400,000 ms and a file saved two hours ago, dt
					// is 7,200,000, so it is read; a timestamp in the future gives a negative dt
					// and STALE.
					dt = currentTime - loader.timestamp;		
					// A max age of zero or less accepts a playlist of any age.
					if ((maxAgeInMillisecs <= 0L) || ((dt >= 0L) && (dt <= maxAgeInMillisecs))) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(result);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		
		// A null playlist, null filename or empty filename skips the save and falls through to
		// ERROR_SAVING with an error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			try {
				loader = new PlaylistLoader(playlist);
				if (loader != null) {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					error = false;
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// error is cleared only after save returns, so an IOException also ends here.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers must call setStatus before this.
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev821064.app954568.Audio515802.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus right after sees the new value.
				editor.commit();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone; otherwise a running or pending loader is marked
		// cancelled and an active expander is cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
			loader.state = LoaderState.CANCELLED;
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");
				// 24 hours in milliseconds is used only when the extra is absent.
				long minPlaylistTimeToLive = intent.getLongExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, minPlaylistTimeToLive);
					// Cancellation wins over a successful load: the playlist is then discarded and
					// currentPlaylist keeps its old value.
					if (cancelled || 
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
								i.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						} else {
							// Reached for a stale, missing or unreadable file; the status set by
							// loadPlaylist tells the receiver which.
							Intent i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS", status.name());// status code will explain why it couldn't be loaded. 
							i.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// All four resource ids must be supplied; Resources.getStringArray throws
					// NotFoundException for an id it cannot find.
					int filesResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving, but a null filename still turns saving on
					// and then savePlaylist reports ERROR_SAVING.
					boolean fSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Resources res;
					String[] files, titles, descriptions, trackTypes;
					Playlist updatedPlaylist;
					// A cancel received earlier stops the work before an expander is created.
					if (cancelled) {
						updatedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if ((playlist == null) ||
							((res = getResources()) == null) || 
							((expander = new PlaylistExpander(playlist.id, playlist.title)) == null)) {
						updatedPlaylist = null;
					} else {
						files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId); 
						descriptions = res.getStringArray(descriptionsResId); 
						trackTypes = res.getStringArray(trackTypesResId); 
						expander.author = playlist.author;
						expander.album = playlist.album;
						expander.description = playlist.description;
						expander.artwork = playlist.artwork;
						updatedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
					// A cancel arriving while tracks were added overrides the built playlist.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (updatedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before currentPlaylist is replaced by the expanded
						// playlist.
						AudioService.playlistExpanded(playlist);
						if (updatedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = updatedPlaylist;
							i.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", updatedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						if (fSaveAfterExpanding) {
							savePlaylist(updatedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves the static current playlist, which is null if nothing was loaded or
				// expanded yet.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work already
		// running in onHandleIntent; the CANCEL intent is still queued by super and ignored there.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
