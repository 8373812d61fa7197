/*
 * Loads a playlist from a file, builds an expanded playlist from resource string arrays, and saves
 * a playlist, reporting each outcome through local broadcasts. IntentService runs one queued
 * intent at a time on its worker thread through onHandleIntent, while cancel requests are acted on
 * at once in onStartCommand on the main thread. Each step records a PlaylistStatus both in the
 * status field and in a private preferences file, so the static helpers such as isLoading can read
 * progress through readStatus from any context. The static currentPlaylist is shared: a successful
 * load or expansion replaces it, and expand and save read it.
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

public class Audio515850_PlaylistManager extends IntentService {

  private static final String ACTION_PREFIX =
    "com.mivorio.dev821064.app954568.Audio515850.PlaylistManager.";

  private static final String EXTRA_PREFIX =
    "com.mivorio.dev821064.app954568.PlaylistManager.";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED =
    ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
    ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_ERROR =
    ACTION_PREFIX + "broadcast.ERROR";

  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
    EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID =
    EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID =
    EXTRA_PREFIX + "extra.PLAYLIST_ID";

  private static final String PREFERENCES_FILENAME =
    "com.mivorio.dev821064.app954568.Audio515850.PlaylistManager";

  private static final String PREFERENCE_STATUS = "STATUS";

  /**
   * Shared by every instance and by callers of getCurrentPlaylist and setCurrentPlaylist;
   * onHandleIntent replaces it after a successful load or expansion.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy read these fields on the main thread while
   * onHandleIntent writes them on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  /**
   * Hold the operation in progress so a cancel request or onDestroy can stop it from the main
   * thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set by a cancel request in onStartCommand; checked after a load and before an expansion.
   */
  private volatile boolean cancelled;

  /**
   * Helper factory method used to create an Intent that can load a playlist.
   *
   * @param context  A context to use.
   * @param filename The filename of the playlist to be loaded.
   * @return An intent that can be used to start this service.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
                               Audio515850_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 turns off the staleness check in loadPlaylist, so a load from this
    // factory reads the file whatever its timestamp.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }

  private Playlist loadPlaylist(final String filename,
                                final long maxAgeMilliSecs) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();

    if (loader != null) {

        try {
          // Taken before open so the age is measured from the moment of the request.
          final long nowMilliSecs = System.currentTimeMillis();
          loader.open(this, filename);

          if (!(loader.isCancelled() || loader.isFailed())) {

            final long ageMilliSecs = nowMilliSecs - loader.timestamp;

            // Example: with a maximum of 86,400,000 ms (one day) and a file 90,000,000 ms old, the
            // status becomes STALE and null is returned; a negative age, from a timestamp later
            // than now, is also stale.
            if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 
                                        || ageMilliSecs > maxAgeMilliSecs)) {

              setStatus(PlaylistStatus.STALE);

            } else {

              playlist = loader.readPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              // AudioService is told before onHandleIntent sends the loaded broadcast.
              AudioService.playlistLoaded(playlist);

            }

          } else if (loader.isFailed()) {

            // A cancelled loader sets no status here; onHandleIntent sees loader.isCancelled() and
            // reports CANCELLED_LOADING.
            setStatus(PlaylistStatus.ERROR_LOADING);

          }
        
        } catch (FileNotFoundException e) {

        // A missing file returns null, so onHandleIntent sends PLAYLIST_NOT_LOADED carrying
        // NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);

      } catch (IOException e) {

        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      
      }

    }

    return playlist;
  }

  /**
   * Returns UNKNOWN when no status has been stored; a stored value is turned back into the enum by
   * name, which round-trips because setStatus writes status.name().
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences preferences = 
      context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);

    if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
      status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS,
                                          PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
    // broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // While the status is SAVING, onDestroy leaves this loader running, but a cancel request in
      // onStartCommand still marks it cancelled.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader != null) {

          try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
            // Returning here skips the error path below, which any IOException reaches.
            return;
          
          } catch (IOException e) {

          e.printStackTrace();
        
        }

      }

    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field is set first and then persisted with commit, which writes synchronously, so a
   * readStatus call made after this returns sees the new value.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final SharedPreferences preferences =
      getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);

    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString(PREFERENCE_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status, so setStatus must be called first for receivers to learn which
   * failure happened.
   */
  private void broadcastError(String filename, String id) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }

    if (id != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
    }

    broadcastManager.sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(final ContextWrapper wrapper) {
    return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, since an expansion may end in a
   * save.
   */
  static boolean isLoading(final ContextWrapper wrapper) {
    final PlaylistStatus status = readStatus(wrapper);
    return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(final ContextWrapper wrapper) {
    final PlaylistStatus status = readStatus(wrapper);
    return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
  }

  public Audio515850_PlaylistManager() {
    super("Audio515850_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast sent by this service goes through this manager, so it must exist before
    // onHandleIntent runs.
    broadcastManager = 
      LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader in the middle of a save is left to finish; any other loader or expander work still
    // pending or running is cancelled.
    if (status != PlaylistStatus.SAVING &&
        loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = 
        Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {

        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default of 1000*60*60*24 = 86,400,000 ms (one day) applies only when the intent
        // lacks the extra; createLoadIntent always supplies 0.
        final long max = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                             1000 * 60 * 60 * 24);

        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, max);

          // Cancellation is checked before the result, so a playlist read before the cancel
          // arrived is dropped and reported as CANCELLED_LOADING.
          if (cancelled || 
              (loader != null && loader.isCancelled()) || 
              (expander != null && expander.isCancelled())) {

            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);

          } else if (playlist != null) {

            if (playlist != null) {
              final Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast so a receiver calling getCurrentPlaylist sees the new
              // playlist.
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }

          } else {
            // Reached with status STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, which
            // EXTRA_STATUS passes on.
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          }

        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }

      } else if (ACTION_EXPAND.equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on this snapshot even if setCurrentPlaylist changes the shared field
        // meanwhile.
        final Playlist basePlaylist = currentPlaylist;

        if (basePlaylist != null) {
          final String id = basePlaylist.id;
          String filename = null;
          Playlist playlist = null;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = 
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = 
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          // filename is assigned inside this expression; a save is requested only when the
          // filename extra is not the empty string and the flag is true, and a null filename
          // passes here but is then rejected by savePlaylist with ERROR_SAVING.
          final boolean saveAfterExpanding = 
            !"".equals(filename = 
              intent.getStringExtra(EXTRA_FILENAME)) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // A cancel that arrived before the expander is built ends the request here without
          // building anything.
          if (cancelled) {
            
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;

          } else if (basePlaylist != null) {
            Resources resources = getResources();

            if (resources != null) {
              expander = new Playlist.PlaylistExpander(basePlaylist.id,
                                                     basePlaylist.title);

              if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = 
                  resources.getStringArray(descriptionsResId);
                final String[] trackTypes = 
                  resources.getStringArray(trackTypesResId);

                // Copies title (as the track prefix), author, description and artwork from the
                // base playlist so the expanded one keeps them.
                expander.prefix = basePlaylist.title;
                expander.author = basePlaylist.author;
                expander.description = basePlaylist.description;
                expander.artwork = basePlaylist.artwork;
                playlist = expander.addTracks(files, titles, descriptions, 
                  trackTypes).build();
              }

            }

          }

          // A cancel during the build wins even if build() returned a playlist.
          if (expander != null && expander.isCancelled()) {

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);

          } else if (playlist != null) {

            setStatus(PlaylistStatus.EXPANDED);

            // AudioService is given the base playlist, before currentPlaylist is replaced by the
            // expanded one.
            AudioService.playlistExpanded(basePlaylist);

            if (playlist != null) {
              final Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }

            // The save runs on this same worker thread after the expanded broadcast, moving the
            // status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }

          } else {

            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);

          }

        } else {

          // With no current playlist there is neither a filename nor an id to report.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);

        }

      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again itself, after checking its arguments.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }

    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A cancel request acts at once instead of waiting in the work queue.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // onStartCommand runs on the main thread, so these flags reach the work running on the
      // worker thread; super.onStartCommand still queues this intent, which onHandleIntent then
      // ignores.
      cancelled = true;

      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (expander != null) {
        expander.cancel();
      }

      // Stopping the service leads to onDestroy, which cancels any loader or expander still
      // pending or running.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

}
