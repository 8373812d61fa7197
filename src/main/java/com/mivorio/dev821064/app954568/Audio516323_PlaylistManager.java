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

/**
 * A service that loads, expands and saves playlists in the background.
 * 
 * This service should be started with an action CANCEL, LOAD, 
 * EXPAND or SAVE. Any other action is ignored. For LOAD and SAVE
 * a filename is required. For EXPAND the file names, titles, 
 * descriptions and track types array IDs are read; if FILENAME is 
 * given and SAVE_AFTER_EXPANDING is set, the expanded playlist is 
 * also saved.
 * 
 * The current status is kept in a SharedPreferences file so that 
 * isExpanding, isLoading, etc. can report it. Results are sent as 
 * local broadcasts.
 */
public class Audio516323_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand run on the
	 * main thread. It mirrors the last value given to setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Sends the result broadcasts locally.
	private LocalBroadcastManager broadcastManager;

	// The IntentService actions. 
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Every action and broadcast name starts with this prefix, so receivers must match it exactly.
	 * The EXTRA_ keys do not use it.
	 */
	public static String getActionPrefix(){
		return "com.mivorio.dev821064.app954568.Audio516323.PlaylistManager.";
	}
	
	// The broadcasts sent when an action completes.
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * A value of 0 or less turns off the age check. A LOAD intent without this extra gets one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS = "com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * These three are set from onStartCommand on the main thread and read on the worker thread.
	 * cancelled is never cleared here, so it stays set for the rest of this service instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * EXPAND and SAVE take their input from whatever an earlier LOAD, EXPAND or setSharedPlaylist
	 * left here. If it is null, both report an error.
	 */
	private static Playlist sharedPlaylist;
	
	// Create an intent to load playlist 
	static Intent createLoadIntent(Context mContext, String fileName){
		// fileName is not checked here. A null or empty name ends as ERROR_LOADING in
		// onHandleIntent.
		final Intent intent = new Intent(ACTION_LOAD, null, mContext, Audio516323_PlaylistManager.class);
		// A max age of 0 disables the staleness check.
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Names the worker thread of the IntentService.
	public Audio516323_PlaylistManager() {
		super("Audio516323_PlaylistManager");
	}

	// Reads a playlist file; returns null if it is missing, stale, cancelled or unreadable.
	private Playlist loadPlaylist(String fileName, long maxFileAgeInMillis){

		Playlist playlist = null;
		PlaylistStatus failStatus = null;

		loader = new Playlist.PlaylistLoader();
		
		if (loader != null){
			try {
				// Age is measured from before the load starts. Example: start 1,000,000 and
				// lastModified 900,000 give an age of 100,000 ms, which is fresh under a one-day
				// limit.
				long startTime = System.currentTimeMillis();
				loader.open(this, fileName);
				// A cancelled loader leaves the LOADING set by the caller; a failed one sets ERROR_LOADING.
				if (loader.isCancelled() || loader.isFailed()){
					// Cancelled or failed: no playlist to return.
					if (loader.isFailed())
						failStatus = PlaylistStatus.ERROR_LOADING;
				} else {
					long lastModifiedTime = loader.timestamp;
					
					long ageInMillis = startTime - lastModifiedTime;
					// A negative age, meaning the file is dated in the future, also counts as
					// stale while the check is on.
					if ((maxFileAgeInMillis > 0) && (ageInMillis < 0 || ageInMillis > maxFileAgeInMillis)){
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.playlistLoaded(playlist);
					return playlist;

				} 
				
			} catch (FileNotFoundException e) {
				// This catch must stay before IOException because FileNotFoundException is a
				// subclass of it.
				failStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			if (failStatus != null)
				setStatus(failStatus);
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN if no status was ever stored. valueOf throws if the stored name is not a
	 * PlaylistStatus constant. The preferences file name must match setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper dummyContext){
		// Read the status saved by the last run of this service.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = dummyContext.getSharedPreferences("com.mivorio.dev821064.app954568.Audio516323.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setSharedPlaylist(Playlist playlist)
	{
		Audio516323_PlaylistManager.sharedPlaylist = playlist;
	}
	
	static Playlist getSharedPlaylist()
	{
		return Audio516323_PlaylistManager.sharedPlaylist;
	} 
	
	/**
	 * These checks read the stored status, which outlives the service. A run that ends without a
	 * final status keeps reporting its last one.
	 */
	static boolean isExpanding(ContextWrapper dummyContext) {
		return readStatus(dummyContext) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper dummyContext) {
		PlaylistStatus status = readStatus(dummyContext);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper dummyContext) {
		PlaylistStatus status = readStatus(dummyContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override 
	public void onCreate(){
		super.onCreate();

		// This must exist before any intent is handled, because every result path sends through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The expander is cancelled whatever the status is.
	 */
	@Override
	public void onDestroy(){
		// A loader that is saving is left to finish.
		if (this.status != PlaylistStatus.SAVING){
			if (loader != null){
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null){
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}
	
	// Handles LOAD, EXPAND and SAVE on the worker thread.
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before validation so that isLoading reports true for the whole run.
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day.
			final long maxFileAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (fileName == null || "".equals(fileName)){
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			Playlist playlist = loadPlaylist(fileName, maxFileAgeInMillis);
			
			// Report cancellation if the service or a worker was cancelled meanwhile.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())){
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			if (playlist != null){
				if (playlist != null){
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Set before sending so that receivers can read it through getSharedPlaylist.
					sharedPlaylist = playlist;
					
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// Report that no playlist was loaded.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING left from a
				// cancelled loader.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcast);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// A local copy, so later changes to sharedPlaylist do not affect this run.
			Playlist basePlaylist = sharedPlaylist;
			
			if (basePlaylist == null){
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String basePlaylistId = basePlaylist.id;
			// All four IDs must name string-array resources. getStringArray throws
			// Resources.NotFoundException for the default of 0.
			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null fileName passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedPlaylist = null;
			if (cancelled){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
				
			} else {
				
				if (basePlaylist != null){
					final Resources resources = this.getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesId); 
							final String[] titles = resources.getStringArray(titlesId);
							final String[] descriptions = resources.getStringArray(descriptionsId);
							final String[] trackTypes = resources.getStringArray(trackTypesId);
							expander.description = basePlaylist.description;
							expander.album = basePlaylist.album;
							expander.author = basePlaylist.author;
							expander.artwork = basePlaylist.artwork;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			// Report cancellation if the expander was cancelled meanwhile.
			if (expander != null && expander.isCancelled()){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylistId);
				return;
			}

			if (expandedPlaylist != null){
				setStatus(PlaylistStatus.EXPANDED);

				// This receives the base playlist, not the expanded one.
				AudioService.playlistExpanded(basePlaylist);
				
				if (expandedPlaylist != null){
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					sharedPlaylist = expandedPlaylist;
					
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
					
					if (saveAfterExpanding){
						// This runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, fileName);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, basePlaylistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is shared at the moment this intent is handled.
			final Playlist playlist = sharedPlaylist;
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, fileName);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}

	// Save the playlist to the given file and report the result.
	private void savePlaylist(Playlist playlist, String fileName){
		if (playlist == null || fileName == null || "".equals(fileName)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// Replacing the loader field lets a CANCEL reach the loader that is saving. onDestroy
		// leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			// SAVED is set only if save returned without throwing.
			setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(broadcast);
			return;
					
		} catch (IOException e) {
			// Saving failed; the error is reported below.
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			
		    final String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action)) {
		    	cancelled = true;
		    	if (loader != null){
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	if (expander != null){
		    		expander.cancel();
		    	}
		    	stopSelf();
		    }
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * commit() writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status; 

		// Persist the status so that other components can read it.
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev821064.app954568.Audio516323.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null){
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null){
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS carries the current status, so callers must call setStatus first.
	 */
	private void broadcastError(String fileName, String playlistId){
		// Report the error to local receivers. 
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

}
