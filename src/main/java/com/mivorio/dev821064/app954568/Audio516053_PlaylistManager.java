/*
 * An IntentService that loads a playlist from a named file, expands the current in-memory playlist
 * with tracks from string-array resources, or saves it, and reports each outcome through local
 * broadcasts. Load, expand and save intents run one at a time in onHandleIntent on the service's
 * worker thread, while a cancel intent is intercepted in onStartCommand on the main thread and
 * flags the loader or expander at work. setStatus records each step both in a volatile field and
 * in a private preferences file, so other components can poll it through readStatus and its
 * helpers. Expand and save act on the static current playlist, so a successful load or
 * setCurrentPlaylist must come first.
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

public class Audio516053_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share this prefix, and PREFS_NAME is cut from it; the extras below
	 * use a shorter prefix that does not include it.
	 */
	private final static String ACTION_PREFIX = "com.mivorio.dev821064.app954568." + "Audio516053.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * This is the prefix without its trailing dot,
	 * "com.mivorio.dev821064.app954568.Audio516053.PlaylistManager", and it names the preferences
	 * file.
	 */
	public static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * setStatus stores the enum constant's name under this key, and readStatus turns it back into
     * a constant with valueOf.
     */
    public static final String PREFS_KEY_STATUS = "STATUS";
    
    public static final String EXTRA_FILENAME = "com.mivorio.dev821064.app954568." + "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev821064.app954568." + "PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev821064.app954568." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev821064.app954568." + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev821064.app954568." + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev821064.app954568." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev821064.app954568." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev821064.app954568." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev821064.app954568." + "PlaylistManager.extra.PLAYLIST_ID";
        
    /**
     * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes this on the worker thread; broadcastError and the not-loaded broadcast read it to
     * report the cause.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields, not locals, so a cancel arriving on the main thread can reach the object
     * doing the work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in this class clears the flag, so once set it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
	/**
	 * static, so the playlist outlives each service instance and is shared with other components
	 * in the same process.
	 */
	private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio516053_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // With 0, loadPlaylistFile skips the age check; an intent without this extra gets the
        // one-day default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); // 0 == do not check age
    	return intent;
    }
    	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet, so a fresh install reads as idle.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
        	String statusString = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusString);
        }
		return status;
	}    
    
    /**
     * Reads the persisted value, so it reflects this service's state even from a component that
     * never started it; note EXPANDING counts as loading here and isBusy leaves LOADING out.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isBusy(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING);
    }
    
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
	public Audio516053_PlaylistManager() {
		super("Audio516053_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, which is why it must be set before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
    	// A loader used for saving is left alone so a save in progress is not marked cancelled; an
    	// expander is cancelled whatever the status.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	String action = intent.getAction();
        	// Handled here because onHandleIntent works through its queue in order, so a cancel
        	// queued there would only run after the load or expand it targets. The cancel intent
        	// still goes to super below and is queued, where onHandleIntent ignores it.
        	if (ACTION_CANCEL.equals(action)) {
        		// Cancel any expanding or loading happening in us
        		cancelled = true;
        		if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (expander != null){
        			expander.cancel();
        		}
        		this.stopSelf();
        	}
        }
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is 1000*60*60*24 = 86,400,000 ms, one day; the product fits in an int
				// before widening to long.
				long millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
        		if (filename != null && !"".equals(filename)) {
        			// Load playlist
	        		Playlist playlist = loadPlaylistFile(filename, millisecs);
	        		
	        		// Checked after loading because a cancel can arrive while the file is read; a
	        		// cancelled expander left from an earlier expand in this instance also counts.
	        		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        			return;
	        		}

	        		// The current playlist is replaced only on success; after a failed load the
	        		// previous one stays current.
	        		if (playlist != null) {
		        		if (playlist != null) {
	    	         		// Broadcast to each app component that the playlist has loaded
	    	        		Intent broadcast = new Intent();
	    	        		broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
	    	         		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    	         		Audio516053_PlaylistManager.setCurrentPlaylist(playlist);
	    	         		broadcast.putExtra(EXTRA_FILENAME, filename);
	    	         		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	       			broadcastManager.sendBroadcast(broadcast);
		        		}
	        		} else { // playlist == null
	        			// Couldn't load playlist
	            		Intent broadcast = new Intent();
	            		broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
	             		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	             		// This is the status loadPlaylistFile left: STALE, NOT_FOUND or
	             		// ERROR_LOADING.
	             		broadcast.putExtra(EXTRA_STATUS, status.name());
	             		broadcast.putExtra(EXTRA_FILENAME, filename);
	           			broadcastManager.sendBroadcast(broadcast);
	        		}
	        		return;
        		} else { // filename empty/not specified, so can't load
                    // Reached for a null or empty filename; nothing is opened.
                    setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		}
        	
        	} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
        		Playlist playlist = getCurrentPlaylist();
        		if (playlist == null) { // nothing loaded, so nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
        		// Taken before expanding so the error broadcasts below can still name the
        		// playlist.
        		String currentPlaylistId = playlist.id;
        		
        		// Get params from intent extras
        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// A null filename still passes the empty-string test, so saving can be requested
        		// with no filename; savePlaylist then reports ERROR_SAVING.
        		boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        		// Expand playlist
        		Playlist expandedPlaylist = null;
        		// Cancel seen before any work starts, so the expander is never built.
        		if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlist.id);
        			return;
        		} else if (playlist != null) {
            		Resources resources = getResources();
            		if (resources != null) {
		        		// The expander keeps the current playlist's id, title and metadata and
		        		// builds from four parallel arrays of tracks.
		        		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		        		if (expander != null) {
		        			String[] files = resources.getStringArray(filesResId);
		        			String[] titles = resources.getStringArray(titlesResId);
		        			String[] descriptions = resources.getStringArray(descriptionsResId);
		        			String[] trackTypes = resources.getStringArray(trackTypesResId);
		        			expander.author = playlist.author;
		        			expander.album = playlist.album;
		        			expander.description = playlist.description;
		        			expander.artwork = playlist.artwork;
		        			expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		        		}
            		}
        		}
				// Catches a cancel that arrived during addTracks or build, which leaves
				// expandedPlaylist unused.
				if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
        			return;
				}

        		if (expandedPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.playlistExpanded(playlist);
            		
            		if (expandedPlaylist != null) {
    	         		// Broadcast to each app component that the playlist has expanded
    	        		Intent broadcast = new Intent();
    	        		broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
    	         		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	         		// Only now does the expanded playlist become current, so an earlier
    	         		// failure or cancel leaves the old one in place.
    	         		Audio516053_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
    	         		broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    	       			broadcastManager.sendBroadcast(broadcast);
            		}
            		
            		// Saves the expanded playlist directly instead of reading the static field
            		// back.
            		if (saveAfterExpanding) {
		    			savePlaylist(expandedPlaylist, filename);
            		}
        		} else { // expanding failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, currentPlaylistId);
        		}
        		return;
        	} else if (ACTION_SAVE.equals(action)) {
    			// A null current playlist or an empty filename ends in ERROR_SAVING through
    			// savePlaylist.
    			setStatus(PlaylistStatus.SAVING);
				Playlist curPlaylist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(curPlaylist, filename);
        	} else if (ACTION_CANCEL.equals(action)) {
        		// cancelling is handled in onStartCommand
        	}
        }
	}

	/**
	 * Writes the playlist through a PlaylistLoader stored in the loader field; status stays SAVING
	 * while it runs, which keeps onDestroy from cancelling it. Any failed precondition or
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist curPlaylist, String filename) {
		
		if (curPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(curPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
   				setStatus(PlaylistStatus.SAVED);
        		Intent broadcast = new Intent();
        		broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
         		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
         		broadcast.putExtra(EXTRA_FILENAME, filename);
       			broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the new status is stored before the broadcast that follows;
	 * a receiver calling readStatus sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(PREFS_KEY_STATUS, newStatus.name());
        		editor.commit();
        	}
        }
	}

	/**
	 * The status extra tells receivers which step failed; filename and playlist id are added only
	 * when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

    
	/**
	 * Returns null after a cancel, a loader failure, a stale file, a missing file or an
	 * IOException, and sets the matching status except for cancel. AudioService is
	 * told only about a fresh playlist.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;

    	// A new loader for every load, kept in the field so onStartCommand and onDestroy can
    	// cancel it.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
        	try {
        		// Taken before open so the time spent opening does not add to the file's age.
        		long now = System.currentTimeMillis();
        		
    			loader.open(this, filename);
				// A cancel returns null without a new status, leaving LOADING; onHandleIntent then
				// sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

	        	long age = now - loader.timestamp;
	        	// Example: a timestamp 10 hours old gives age 36,000,000 ms, under the one-day
	        	// default, so it is read; a timestamp in the future gives a negative age and
	        	// counts as stale.
	        	if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
	        		setStatus(PlaylistStatus.STALE);
	        		return null;
	        	} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
		return playlist;
	}
}
