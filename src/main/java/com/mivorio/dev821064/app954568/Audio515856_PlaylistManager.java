/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND adds tracks from string-array resources to the current playlist, and SAVE
 * writes the current playlist to a file. CANCEL is caught in onStartCommand on the main thread, so
 * it can stop a job that is already running. Each step's PlaylistStatus is kept in a field and in
 * shared preferences, and the static getStatus, isLoading and isSaving helpers read it from
 * outside the service. The current playlist sits in a static field shared by all calls, so EXPAND
 * and SAVE act on whatever the last LOAD or EXPAND left there. Results go out as local broadcasts.
 */
package com.mivorio.dev821064.app954568;

import static com.mivorio.dev821064.app954568.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio515856_PlaylistManager extends IntentService {

  /**
   * Replaced only by a successful LOAD or EXPAND or by setCurrentPlaylist, and read by EXPAND and
   * SAVE; because it is static, it outlives a single service instance.
   */
  private static Playlist currentPlaylist = null;

  private LocalBroadcastManager broadcaster;
  /**
   * Loader and expander are volatile because the worker thread assigns them while onStartCommand
   * and onDestroy mark them cancelled from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set by a CANCEL intent; once true, a LOAD with a filename reports CANCELLED_LOADING and an
   * EXPAND stops before reading its extras.
   */
  private volatile boolean cancelled;
  /**
   * Mirror of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast send this
   * value, so it must be set before they run.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio515856_PlaylistManager() {
    super("Audio515856_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
   * limit is positive, so a file of any age is used; without this extra, onHandleIntent would
   * default to one day.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515856.PlaylistManager.action.LOAD", null,
            context, Audio515856_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Reads the value last written by setStatus and falls back to UNKNOWN when nothing was stored; a
   * stored string that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(final ContextWrapper wrapper) {
    PlaylistStatus status = UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences(
            "com.mivorio.dev821064.app954568.Audio515856.PlaylistManager", 0);
    if (preferences != null && preferences.contains("STATUS")) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Every action and broadcast string starts with this, so for example the prefix plus
   * "broadcast.ERROR" matches the error broadcast.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev821064.app954568.Audio515856.PlaylistManager.";
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Returns null when the file is stale, missing or unreadable, or when the loader reports
   * cancelled or failed. A cancel leaves the status as the caller set it (LOADING); a failure sets
   * ERROR_LOADING.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // now is read before open, so the age is measured against the moment loading began rather
        // than after the file was read.
        long now = System.currentTimeMillis();
        loader.open(this, filename);
        // A playlist older than maxAgeMillis (when positive) is not used
        if (!loader.isCancelled() && !loader.isFailed()) {
          long age = now - loader.timestamp;
          // Example with the one-day default of 86400000: a timestamp 90000000 ms old gives an age
          // of 90000000, over the limit, so STALE; a timestamp in the future gives a negative age
          // and is also STALE.
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            setStatus(STALE);
            return null;
          }
          playlist = loader.readPlaylist(this);
          // FRESH is set only after readPlaylist returns; if it throws, the IOException branch
          // sets ERROR_LOADING and null is returned.
          setStatus(FRESH);

          AudioService.playlistLoaded(playlist);
        } else if (loader.isFailed()) {
          setStatus(ERROR_LOADING);
        }
      } catch (final FileNotFoundException fnfe) {
        // FileNotFoundException is a subclass of IOException, so this catch must stay first to
        // report NOT_FOUND instead of ERROR_LOADING.
        setStatus(NOT_FOUND);
      } catch (final IOException ioe) {
        ioe.printStackTrace();
        setStatus(ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
    // and an error broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(SAVING);
      // Replaces any loader left by an earlier LOAD; onDestroy leaves it running while the status
      // is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(SAVED);

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev821064.app954568.Audio515856.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
        return;
      } catch (final IOException ioe) {
        ioe.printStackTrace();
      }
    }
    // Reached on rejected input or when save throws; the PLAYLIST_SAVED path has already returned
    // above.
    setStatus(ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so a receiver that calls getStatus after the broadcast that
   * follows sees the new value.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences(
            "com.mivorio.dev821064.app954568.Audio515856.PlaylistManager", 0);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status field, so callers set the status first; filename and playlistId are
   * added only when not null.
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev821064.app954568.Audio515856.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(final ContextWrapper wrapper) {
    return getStatus(wrapper) == EXPANDING;
  }

  static boolean isLoading(final ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    // EXPANDING counts as loading here and as saving in isSaving.
    return status == LOADING || status == EXPANDING;
  }

  static boolean isSaving(final ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    return status == SAVING || status == EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Must be set before onHandleIntent broadcasts; IntentService calls onCreate before it handles
    // any intent.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running load is stopped, a running save is left alone
    if (status != SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // The expander is cancelled whatever the status is.
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    // Runs on the IntentService worker thread, so a long load or expand delays the intents queued
    // after it.
    if (intent != null) {

      final String action = intent.getAction();

      if ("com.mivorio.dev821064.app954568.Audio515856.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is set before the filename check, so an empty or missing filename goes to
        // LOADING and then to ERROR_LOADING.
        setStatus(LOADING);
        final String filename = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");
        // Defaults to one day
        final long   maxAgeMillis = intent.getLongExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);

        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // The service flag, the loader state or an expander left from an earlier EXPAND each
          // count as cancelled; in that case CANCELLED_LOADING overrides the status set by
          // loadPlaylist, and a loaded playlist is not made current.
          if (!cancelled && (loader == null || !loader.isCancelled())
                  && (expander == null || !expander.isCancelled())) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev821064.app954568.Audio515856.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Reset the currently-loaded playlist
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
              broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev821064.app954568.Audio515856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries the reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
              broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS", status.name());
              broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", filename);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          }
          else {
            setStatus(CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else {
          setStatus(ERROR_LOADING);
          broadcastError(filename, null);
        }

      } else if ("com.mivorio.dev821064.app954568.Audio515856.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(EXPANDING);
        // EXPAND works on the static current playlist, so a LOAD or setCurrentPlaylist must come
        // first; with no current playlist, it ends in ERROR_EXPANDING.
        final Playlist playlist = getCurrentPlaylist();

        if (playlist != null) {

          final String playlistId = playlist.id;
          int filesId = 0, titlesId = 0, descsId = 0, typesId = 0;
          boolean saveAfterExpanding = false;
          String filename = "";
          Playlist newPlaylist = null;

          if (cancelled) {
            setStatus(CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null) {

            filesId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", 0);
            titlesId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", 0);
            descsId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            typesId = intent.getIntExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            filename = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");
            // An empty FILENAME turns saving off; a missing one leaves the choice to the flag, and
            // savePlaylist then rejects the null name with ERROR_SAVING.
            saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Resources resources = getResources();
            if (resources != null) {

              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null) {
                final String[] files = resources.getStringArray(filesId);
                final String[] titles = resources.getStringArray(titlesId);
                final String[] descs = resources.getStringArray(descsId);
                final String[] types = resources.getStringArray(typesId);

                // The expander gets only the id and title from its constructor, so the remaining
                // metadata is copied here to carry it into the built playlist.
                expander.author = playlist.author;
                expander.description = playlist.description;
                expander.album = playlist.album;
                expander.artwork = playlist.artwork;

                // The four arrays are passed in this order: files, titles, descriptions, types.
                newPlaylist = expander.addTracks(files, titles, descs, types).build();
              }
            }
          }

          // Cancellation is checked after building, so a cancelled expander's result is discarded
          // even if build returned a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (newPlaylist != null) {
            setStatus(EXPANDED);

            AudioService.playlistExpanded(playlist);

            if (newPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev821064.app954568.Audio515856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Reset the currently-expanded playlist
              setCurrentPlaylist(newPlaylist);
              broadcastIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }

            // Saving runs after the PLAYLIST_EXPANDED broadcast, so the status moves on from
            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(newPlaylist, filename);
            }
          }
          else {
            // Reached when resources were unavailable or build returned null.
            setStatus(ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if ("com.mivorio.dev821064.app954568.Audio515856.PlaylistManager.action.SAVE".equals(action)) {
        // SAVING is set here even when savePlaylist then rejects a null current playlist or
        // filename and sets ERROR_SAVING.
        setStatus(SAVING);
        final Playlist playlist = getCurrentPlaylist();
        final String filename = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      }
      else if ("com.mivorio.dev821064.app954568.Audio515856.PlaylistManager.action.CANCEL".equals(action)) {
        // Handled in onStartCommand
      }
    }
  }

  /**
   * Cancel requests are acted on here at once instead of waiting
   * behind the queued work.
   */
  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    // Runs on the main thread before super queues the intent, so a CANCEL takes effect while the
    // worker is still busy.
    if (intent != null) {
      final String action = intent.getAction();
      if (action != null && "com.mivorio.dev821064.app954568.Audio515856.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf ends the service, and its onDestroy checks the loader and expander again.
        stopSelf();
      }
    }
    // super still queues the CANCEL intent for onHandleIntent, whose CANCEL branch does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
