/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to in-process receivers through LocalBroadcastManager. Each step records a
 * PlaylistStatus both in the volatile status field and in a private SharedPreferences file, so the
 * static getStatus, isLoading, isSavingOrExpanding and isExpanding helpers can read the latest
 * state from any ContextWrapper without a running service. A loaded or expanded playlist is kept
 * in the static currentPlaylist, which ACTION_EXPAND and ACTION_SAVE then read, so a load must
 * succeed before expanding or saving has anything to work on. ACTION_CANCEL is acted on in
 * onStartCommand on the main thread, where it sets the cancelled flag and cancels the active
 * loader or expander while the worker thread may still be using them.
 */
package com.mivorio.dev821064.app954568;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio516325_PlaylistManager extends IntentService 
{
	public static final String ACTION_PREFIX = "com.mivorio.dev821064.app954568.Audio516325.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev821064.app954568.PlaylistManager.extra.";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 is computed in int arithmetic, which stays below
	 * Integer.MAX_VALUE, and is then widened to long; it is the max-age default when a load intent
	 * carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * The action prefix without its trailing dot,
	 * "com.mivorio.dev821064.app954568.Audio516325.PlaylistManager", is the name of the
	 * preferences file that holds the status.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread; cancelled is set only by ACTION_CANCEL, and once true every later
	 * load or expand handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio516325_PlaylistManager()
	{
		super("Audio516325_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so a file of any age is read;
	 * without this extra the default would be one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio516325_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Reads the status persisted by setStatus; a missing file or key gives UNKNOWN, and a stored
	 * name that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFS_KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Counts EXPANDING as loading as well as LOADING; a status stored before the service stopped
	 * stays in effect until the next setStatus call.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Static so the playlist outlives each service instance; set after a successful load or
	 * expand, or through setCurrentPlaylist, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * The current status name tells receivers which failure occurred; filename and playlist id are
	 * added only when non-null, so receivers must allow either to be missing.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Updates the field first, then writes the name with commit, which blocks until the write
	 * finishes, so a static getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns the read playlist only when the file opens, is neither cancelled nor failed, and is
	 * within the age limit; the other paths return null and leave STALE, ERROR_LOADING or
	 * NOT_FOUND as the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// now is taken before open, so the time spent opening the file does not count
				// toward its age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// A cancelled load returns null and leaves the status as it was. A failed load
				// returns null with ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					long age = now - playlistLoader.timestamp;
					// Example: maxAgeMillisecs 86,400,000 and a timestamp two days old give age
					// 172,800,000, which is over the limit, so the status becomes STALE; a
					// timestamp later than now gives a negative age and is also STALE. A limit of
					// 0 or less skips the check.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else
					{
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
				}
				else if (playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException exc)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exc)
			{
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// don't try to cancel if we're currently saving the file
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order; actions
	 * other than the four known ones are ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load finishes, so a cancel wins over any
					// result, even one already read; the playlist is then dropped and
					// currentPlaylist keeps its old value.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							Intent playlistArrived = new Intent();
							playlistArrived.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistArrived.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistArrived.putExtra(EXTRA_FILENAME, filename);
							playlistArrived.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistArrived);
						}
						else
						{
							Intent playlistNotLoaded = new Intent();
							playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// STALE, NOT_FOUND or ERROR_LOADING tells receivers why no playlist
							// came back.
							playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistNotLoaded);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static playlist once so the whole expansion works on one snapshot even
				// if currentPlaylist is replaced meanwhile.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistID = basePlaylist.id;
				Playlist expandedPlaylist = null;

				// All four ids default to 0 when absent, and getStringArray throws
				// Resources.NotFoundException for an id that names no array, so callers must
				// supply every one.
				final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// An empty filename turns off saving; a null one is left for savePlaylist, which
				// rejects it with ERROR_SAVING.
				if ("".equals(filename))
				{
					saveAfterExpanding = false;
				}

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				else
				{
					if (basePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander starts from the base playlist's id, title, album,
							// description, artwork and author, then appends the tracks from the
							// four arrays.
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (playlistExpander != null)
							{
								String[] filenameArray = resources.getStringArray(fileResId);
								String[] titleArray = resources.getStringArray(titleResId);
								String[] descriptionArray = resources.getStringArray(descriptionResId);
								String[] trackTypeArray = resources.getStringArray(trackTypeResId);
								playlistExpander.album = basePlaylist.album;
								playlistExpander.description = basePlaylist.description;
								playlistExpander.artwork = basePlaylist.artwork;
								playlistExpander.author = basePlaylist.author;
								expandedPlaylist = playlistExpander.addTracks(filenameArray, titleArray,
									descriptionArray, trackTypeArray).build();
							}
						}
					}
				}

				// Checked after build so a cancel arriving while tracks are added discards the
				// result; currentPlaylist then stays the base playlist.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				}
				else
				{
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(basePlaylist);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}

					// currentPlaylist is replaced before the broadcast so receivers reacting to
					// EXPANDED read the new playlist; a save that follows moves the status on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (expandedPlaylist != null)
					{
						Intent playlistExpanded = new Intent();
						playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpanded);
					}

					if (expandedPlaylist != null && saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded or expanded; a null one ends in
				// ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all fall through to
	 * ERROR_SAVING with an error broadcast; only a completed save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in the shared field, where onStartCommand and onDestroy can reach it while the
			// save runs.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					Intent playlistSaved = new Intent();
					playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSaved.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistSaved);
					return;
				}
				catch (IOException exc)
				{
					exc.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the running loader
	 * and expander at once instead of waiting behind them; the queued cancel intent itself does
	 * nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
