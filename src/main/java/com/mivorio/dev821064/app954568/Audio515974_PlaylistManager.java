/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: LOAD reads a file through loadPlaylist, EXPAND builds a larger playlist from
 * string-array resources on top of the static currentPlaylist, and SAVE writes currentPlaylist to
 * a file. Each action records its progress with setStatus, which updates the volatile status field
 * and private SharedPreferences, so the static is...Expanding helpers can read it from any
 * component. CANCEL is handled in onStartCommand on the main thread, where it sets the cancelled
 * flag and cancels the active loader or expander.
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

public class Audio515974_PlaylistManager extends IntentService
{
	/**
	 * The action and broadcast strings below begin with this prefix; the extra keys use a
	 * different prefix, "com.mivorio.dev821064.app954568.PlaylistManager.extra.".
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.";
	}

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy, so
	 * it is volatile and a cancel sees the loader currently in use.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by CANCEL and never cleared in this class, so for the rest of this instance a LOAD
	 * is reported as cancelled and an EXPAND returns early.
	 */
	private volatile boolean cancelled;

	/**
	 * Last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * its name, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it is shared by every instance in the process and survives the service stopping;
	 * it is replaced only after a successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio515974_PlaylistManager()
	{
		super("Audio515974_PlaylistManager");
	}

	static Intent buildLoadIntent(Context context, String filename)
	{
		// MAX_AGE_MILLISECS of 0 makes loadPlaylist skip its age check.
		Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.action.LOAD", null, context, Audio515974_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);

		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);  // always reload it

		return intent;
	}

	/**
	 * Returns null when the read is cancelled or fails, the file is missing or unreadable, or it
	 * is older than maxAgeMillisecs. On a cancelled read no status is set here, so it stays as the
	 * caller left it; a failed read sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
	    Playlist playlist = null;

	    loader = new Playlist.PlaylistLoader();

	    if (loader != null)
	    {
		    try
		    {
                // The start time is captured before open, so the file age is measured from when
                // the read began.
                long loadStartTime = System.currentTimeMillis();

                loader.open(this, filename);   // read the file data from disk

			    if (!loader.isCancelled() && !loader.isFailed())
			    {
	                // For example, start 1,000,000 and timestamp 940,000 give an age of 60,000 ms,
	                // which passes a 86,400,000 limit; a negative age, meaning a timestamp after
	                // the start, fails unless the limit is 0 or less.
	                long fileAgeMillisecs = loadStartTime - loader.timestamp;

				    if (maxAgeMillisecs <= 0 ||   // we always reload it so skip this check
                            (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs))
				    {
					    playlist = loader.readPlaylist(this);

					    // FRESH is recorded and AudioService is told only after readPlaylist
					    // returns.
					    setStatus(PlaylistStatus.FRESH);

					    AudioService.playlistLoaded(playlist);
				    }
                    else
				    {
					    // STALE leaves playlist null, so onHandleIntent sends PLAYLIST_NOT_LOADED
					    // with STALE as its status.
					    setStatus(PlaylistStatus.STALE);
				    }
			    }
			    else if (loader.isFailed())
			    {
				    setStatus(PlaylistStatus.ERROR_LOADING);
			    }

		    }
		    catch (FileNotFoundException e)
		    {
			    setStatus(PlaylistStatus.NOT_FOUND);
		    }
		    catch(IOException e)
		    {
		    	e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
		    }
	   }

	    return playlist;
    }

	static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// A stored name that is not a PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager", Context.MODE_PRIVATE);

		if (settings != null && settings.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

	/**
	 * Callers may already have set SAVING; it is set again here because EXPAND calls this after
	 * EXPANDED. A null or empty filename ends with ERROR_SAVING and an error broadcast carrying
	 * that filename, or none when it is null.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field, and onDestroy does not cancel a loader while status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

            // PLAYLIST_SAVED is sent only when save returns without an IOException.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);

            broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e)
		{
		   	e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
		}
	}

	/**
	 * Called only from the worker thread, so blocking on commit there is acceptable; once it
	 * returns, the stored value read by getStoredStatus is the new one.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences settings = getSharedPreferences("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager", Context.MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());

				editor.commit();
			}
		}
	}

    /**
     * The STATUS extra comes from the field, so callers call setStatus first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String expectedPlaylistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS", status.name());

	    if (filename != null)
	    {
		    broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
	    }

	    if (expectedPlaylistId != null)
	    {
		    broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", expectedPlaylistId);
	    }

	    broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the stored status, which outlives the service, so they report the last
     * recorded state rather than whether work is running right now.
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStoredStatus(context);

    	return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStoredStatus(context);

    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
       	PlaylistStatus status = getStoredStatus(context);

    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist()
    {
	    return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

	    // Every broadcast path uses broadcastManager, and onCreate runs before any intent is
	    // handled.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy()
	{
		// An in-progress save is left alone; a pending or running load is marked cancelled, and a
		// pending or running expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as each intent arrives, so CANCEL acts at once
		// instead of waiting behind queued work; the CANCEL intent is still passed to super and
		// reaches onHandleIntent, where it is ignored.
		if (intent != null)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is recorded before the filename is checked, so isLoadingOrExpanding is
				// true from the start of the action.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");

				// The 24-hour default, 86,400,000 ms, applies only when the extra is absent;
				// buildLoadIntent always supplies 0.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

					return;
				}

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // loadPlaylist sets no status on cancellation, so CANCELLED_LOADING is recorded
                // here after it returns.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
				}
				else if (playlist != null)
				{
                    if (playlist != null)
                    {
	                    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                    currentPlaylist = playlist;

	                    broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
	                    broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

	                    broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
				else
				{
                    // A null result without cancellation sends the current status, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so listeners can tell why nothing was loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if ("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

                // The static field is read once so the rest of the action works on one playlist
                // even if setCurrentPlaylist replaces it meanwhile.
                final Playlist unexpandedPlaylist = currentPlaylist;

				if (unexpandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

					return;
				}

				// Each resource id defaults to 0 when its extra is missing, and getStringArray
				// cannot resolve 0, so all four extras must be supplied.
				final int filesResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				final String saveFilename = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");

				// A null filename passes the empty-string test; if saving is requested,
				// savePlaylist then records ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(saveFilename)) && intent.getBooleanExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, unexpandedPlaylist.id);

					return;
				}
				else if (unexpandedPlaylist != null)
				{
					Resources res = getResources();

					if (res != null)
					{
						// Kept in a field so CANCEL or onDestroy can cancel it while addTracks
						// runs; the original's metadata is copied onto it before the tracks are
						// added.
						expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

						if (expander != null)
						{
							String[] filenames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.author = unexpandedPlaylist.author;
							expander.album = unexpandedPlaylist.album;
							expander.description = unexpandedPlaylist.description;
							expander.artwork = unexpandedPlaylist.artwork;

							playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation is checked after build returns, so a cancelled expansion leaves
				// currentPlaylist unchanged.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, unexpandedPlaylist.id);

					return;
				}

				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the unexpanded playlist, before currentPlaylist is
                    // replaced.
                    AudioService.playlistExpanded(unexpandedPlaylist);

                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;  // save the expanded playlist

                        broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving comes after the PLAYLIST_EXPANDED broadcast, so listeners see that
                    // broadcast before PLAYLIST_SAVED or an error.
                    if (saveAfterExpanding)
					{
						savePlaylist(playlist, saveFilename);
					}
				}
				else     // expander returned null
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, unexpandedPlaylist.id);
				}
			}
			else if ("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds; when it is null, savePlaylist records
				// ERROR_SAVING and broadcasts an error.
				Playlist playlist = currentPlaylist;

				String filename = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.action.CANCEL".equals(action))
			{
				// handled in onStartCommand()
			}
		}
	}
}
