/*
 * Runs playlist loading, expanding and saving as queued background jobs and reports each outcome
 * through in-process broadcasts. onHandleIntent dispatches on the intent action to loadPlaylist,
 * the expand branch or savePlaylist. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so the static isLoading, isExpanding and isSaving helpers can read progress
 * from any context. The last loaded or expanded playlist sits in a static field that expand and
 * save read, so those actions need an earlier load, expand or setCurrentPlaylist in the same
 * process. Cancel requests skip the job queue in onStartCommand and flag the loader, the expander
 * and the cancelled field, which the running job checks afterwards.
 */
package com.mivorio.dev821064.app954568;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio515976_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "com.mivorio.dev821064.app954568.Audio515976.";
	private static final String STATUS_PREFS_NAME = "com.mivorio.dev821064.app954568.Audio515976.PlaylistManager";
	private static final String STATUS_PREF_STATUS = "STATUS";
	private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
  private static final String ACTION_PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_PLAYLIST_ERROR_BROADCAST = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";
  private static final String EXTRA_STATUS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Volatile because the worker thread writes the status while onDestroy reads it on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
	 * can cancel the job running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives this service instance and is shared with other classes in the process
	 * through the package-level accessors.
	 */
	private static Playlist currentPlaylist = null;

	public Audio515976_PlaylistManager() {
		super("Audio515976_PlaylistManager");
	}

	// A maxAgeMs of zero or less accepts a saved playlist of any age.
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		// Assigned to the field before open so that a cancel arriving during the read reaches this
		// loader.
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
    if (this.loader != null) {
		try {
			// Taken before open, so the time spent reading does not add to the measured age.
			long now = System.currentTimeMillis();
			this.loader.open(this, filename);
      // A cancelled read leaves the status unchanged and a failed one sets ERROR_LOADING; both
      // return null.
      if (!this.loader.isCancelled() && !this.loader.isFailed()) {
        long ageMs = now - this.loader.timestamp;
        // With the one-day default of 86,400,000 ms, a file stamped 25 hours ago gives an ageMs of
        // 90,000,000, which is too old, so the status becomes STALE. A timestamp in the future
        // gives a negative age and is also treated as STALE.
        if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.playlistLoaded(playlist);
      } else if (this.loader.isFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	  }
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or an empty filename is reported as a save error without touching the
		// loader.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a fresh loader and replaces the field, so a later cancel or
		// onDestroy sees the saving loader, not the one from the last load.
		this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null) return;
		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcast);
		}
		catch (IOException e) {
			e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a readStatus call made right after this returns sees the
		// new value.
		SharedPreferences settings = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
    if (settings == null) return;
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) return;
		editor.putString(STATUS_PREF_STATUS, status.name());
		editor.commit();
	}
	
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_PLAYLIST_ERROR_BROADCAST);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends whatever status is current at this moment, so callers set the error status before
    // calling this.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(broadcastIntent);
  }
  
  /**
   * Both the action and broadcast names begin with this string, so a receiver can use it to match
   * every message this service sends.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX + "PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist =  playlist;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
	  
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no status has ever been stored. Otherwise the stored enum name
		// is mapped back with valueOf.
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if ((settings != null) && (settings.contains(STATUS_PREF_STATUS))) {
			readStatus = PlaylistStatus.valueOf(settings.getString(
					STATUS_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}

  /**
   * An expand counts as loading too, because the playlist is not ready until it finishes.
   */
  static boolean isLoading(ContextWrapper контекст) {
    PlaylistStatus playlistManagerStatus = readStatus(контекст);
    return ((playlistManagerStatus == PlaylistStatus.LOADING) ||
        (playlistManagerStatus == PlaylistStatus.EXPANDING));
  }
  
	static boolean isExpanding(ContextWrapper контекст) {
	  return (readStatus(контекст) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as saving, since an expand may end by saving the result.
	 */
	static boolean isSaving(ContextWrapper контекст) {
	  PlaylistStatus playlistManagerStatus = readStatus(контекст);
	  return ((playlistManagerStatus == PlaylistStatus.SAVING) ||
	      (playlistManagerStatus == PlaylistStatus.EXPANDING));
	}

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio515976_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Zero disables the age check. When the extra is absent entirely, onHandleIntent falls back to
    // a one-day limit instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast goes through this manager, so it must exist before the first intent is
    // handled.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked as
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			String filename  = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					DateUtils.DAY_IN_MILLIS);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAgeMs);
				// Cancellation takes priority over the result. If a playlist was read but a cancel
				// arrived, the status becomes CANCELLED_LOADING, no loaded broadcast is sent and
				// currentPlaylist keeps its old value.
				if (cancelled || (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
				} else if (playlist != null) {
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        } else {
          // Reached when loadPlaylist returned null without a cancel. EXTRA_STATUS tells the
          // receiver whether the reason was STALE, NOT_FOUND or ERROR_LOADING.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(broadcastIntent);
        }
			}
    } else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			Playlist playlist= null;
			// Takes a snapshot, so a setCurrentPlaylist call made during the expand does not
			// change which playlist is expanded.
			final Playlist initialPlaylist = currentPlaylist;
			if (initialPlaylist == null) {
			  setStatus(PlaylistStatus.ERROR_EXPANDING);
			  broadcastError(null, null);
			} else {
			  playlistId = initialPlaylist.id;
			  final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			  final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			  final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			  final int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			  final String filename = intent.getStringExtra(EXTRA_FILENAME);
			  // Saving happens only when the flag is set and the filename is not empty. A null
			  // filename passes this test, and savePlaylist then reports ERROR_SAVING.
			  final boolean saveAfterExpanding = (!"".equals(filename)) && 
			      (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        // Snapshotted so that the result branch below knows a cancel was already reported and does
        // not broadcast a second time.
        final boolean cancelledEarly = cancelled;
        if (cancelledEarly) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, initialPlaylist.id);
        } else if (initialPlaylist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // Stored in the field before the tracks are added, so a cancel during the build can
            // reach it.
            expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
            if (expander != null) {
              final String[] files = resources.getStringArray(fileResId);
              final String[] titles = resources.getStringArray(titleResId);
              final String[] descriptions = resources.getStringArray(descriptionResId);
              final String[] types = resources.getStringArray(typeResId);
              expander.description = initialPlaylist.description;
              expander.artwork = initialPlaylist.artwork;
              expander.author = initialPlaylist.author;
              expander.album = initialPlaylist.album;
              // The four resource arrays are passed together, with each index describing one
              // track: its file, title, description and type.
              playlist = expander.addTracks(files, titles, descriptions, types).build();
            }
          }
        }
        if (cancelledEarly) {
          // Already reported above.
        } else if ((expander != null) && (expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.playlistExpanded(initialPlaylist);
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one before the optional save, so a later
            // ACTION_SAVE writes the expanded version.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
          // The save sends its own SAVED or error broadcast after the EXPANDED one has already
          // gone out.
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
    }  else if (ACTION_SAVE.equals(action)) {
		    // Set here as well as inside savePlaylist, so the status shows SAVING while
		    // currentPlaylist is read.
		    setStatus(PlaylistStatus.SAVING);
		    Playlist playlist = currentPlaylist;
		    String filename = intent.getStringExtra(EXTRA_FILENAME);
		    savePlaylist(playlist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand.
    }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
			  cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping the service leads to onDestroy, which repeats the loader and expander
        // cancellation.
        stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
