/*
 * Shows a playlist of audio tracks in a RecyclerView with a row of playback controls. It drives a
 * bound AudioService by sending it action intents, and a bound AudioCacheService takes the
 * per-track download actions. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved by Audio516045_PlaylistManager, which answers through local broadcasts to
 * PlaylistManagerReceiver. Playback state comes back through AudioServiceReceiver broadcasts and a
 * one-second progressUpdater tick. onStart binds both services and registers the receivers, and
 * onStop saves the playlist and undoes both steps. Row context menus open track info dialogs fed
 * by background tasks, or start setting a ringtone after permission flows.
 */
package com.mivorio.dev821064.app954568;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev821064.app954568.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * The playlist adapter calls back into onPlaylistItemClick and onPlaylistItemContextMenu, and
 * every control button shares onClick, so the activity itself is the single dispatcher for list
 * and control input.
 */
public class Audio516045 
  extends MivorioActivity 
  implements View.OnClickListener, 
     PlaylistAdapter.ItemClickListener,
     PlaylistAdapter.ContextMenuListener {

  /**
   * Context menu groups. onPlaylistItemContextMenu adds each entry with one of these as its group
   * and the row position as its item id, and onContextItemSelected switches on the group and reads
   * the position back from the item id.
   */
  private static final int MENU_ITEM_GROUP_RINGTONE = 1;
  private static final int MENU_ITEM_GROUP_NOTIFICATION = 2;
  private static final int MENU_ITEM_GROUP_ALARM = 3;
  private static final int MENU_ITEM_GROUP_SHARE = 4;
  private static final int MENU_ITEM_GROUP_TRACK_INFO = 6;
  private static final int MENU_ITEM_GROUP_CACHE_AUTO_PLAY = 11;
  private static final int MENU_ITEM_GROUP_CACHE_DOWNLOAD = 12;
  private static final int MENU_ITEM_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
  private static final int MENU_ITEM_GROUP_PLAY_CACHED = 14;
  private static final int MENU_ITEM_GROUP_PLAY = 15;
  private static final int MENU_ITEM_GROUP_CACHE_PAUSE = 16;
  private static final int MENU_ITEM_GROUP_CACHE_STOP = 17;
  private static final int MENU_ITEM_GROUP_CACHE_CANCEL = 18;
  private static final int MENU_ITEM_GROUP_CACHE_DELETE = 19;

  /**
   * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
   * DIALOG_OBTAINING_TRACK_INFO is the progress dialog whose preparation starts the fetch, and
   * DIALOG_TRACK_INFO shows the result.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_OBTAINING_TRACK_INFO = 3;

  /**
   * Runtime permission request codes. They are also stored in pendingPermissionRequest, and each
   * one maps to a RingtoneManager type: ringtone, notification or alarm.
   */
  private static final int PERMISSIONS_REQUEST_WRITE_RINGTONE = 1;
  private static final int PERMISSIONS_REQUEST_WRITE_NOTIFICATION = 2;
  private static final int PERMISSIONS_REQUEST_WRITE_ALARM = 3;

  /**
   * Request code for the system write-settings screen. onActivityResult matches it to resume a
   * ringtone request once the user returns.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Reconciles each playlist item's cache record with the files on disk and with the audio
   * service's playback state, off the main thread. doInBackground reports whether any record
   * changed, and onPostExecute then redraws the list. Reads of the outer activity's fields go
   * through the activity reference.
   */
  final class CacheSyncTask extends AsyncTask {
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // doInBackground always returns a Boolean, so this cast holds.
      final Boolean changed = (Boolean)result;
      // A cancelled task leaves the list alone; onStop cancels the running task and drops it.
      if (!this.isCancelled()) {
        if (changed
          && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    } 

    @Override
    protected final Object doInBackground(Object[] objects) {
      // Set whenever a cache record is rewritten, so the adapter redraws only when something
      // differs.
      boolean changed = false;
      if (activity.playlist != null
        && activity.audioCacheService != null) {
        // With auto caching off, keepStreamingFiles is false and every downloaded record is
        // treated as if its file were gone.
        final boolean keepStreamingFiles = CacheSettings.isAutoCacheEnabled();
        final boolean autoDownload = CacheSettings.isFetchQueuedEnabled();
        if (activity.audioService != null) {
          // Service state applies to these rows only when the service plays this same playlist;
          // otherwise AudioItem.empty() stands in, so no row counts as the current track.
          final boolean samePlaylist = 
            (activity.playlist.isSameAs(activity.audioService.getPlaylist()));
          AudioItem currentItem = 
            samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int count = activity.playlist.size();
          // Checking isCancelled on each pass lets a cancel from onStop end a long playlist scan
          // early.
          for (int i = 0; i < count && !this.isCancelled(); ++i) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String fromUri = item.url;
              boolean currentTrack = item.isSameTrack(currentItem);
              if (activity.audioCacheService.isTracked(fromUri)) {
                CacheItem cacheItem = 
                  activity.audioCacheService.getItem(fromUri);
                // A record flagged as downloaded keeps the flag only while caching is kept and its
                // file still exists. For example, with auto caching off, each downloaded item is
                // unflagged and the list is marked changed.
                if (cacheItem.downloaded) {
                  boolean keepFiles = keepStreamingFiles
                      && activity.cacheFileExists(cacheItem.fileName);
                  if (!keepFiles) {
                    activity.audioCacheService.setDownloaded(fromUri, false);
                    changed = true;
                  }
                } else if (CacheState.DOWNLOADED == cacheItem.state) {
                  boolean keepFiles = keepStreamingFiles
                    && activity.cacheFileExists(cacheItem.fileName);
                  if (keepFiles) {
                    activity.audioCacheService.setDownloaded(
                      fromUri, true);
                  } else {
                    activity.audioCacheService.setStatus(
                      fromUri, CacheState.NONE);
                  }
                  changed = true;
                }
                // Kick off download
                CacheState cs = cacheItem.state;
                // Queued items start downloading only when fetching queued items is enabled, and
                // only if cacheable and not a live stream.
                if (autoDownload && CacheState.QUEUED == cs) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.download(item.url);
                  }
                } else if (CacheState.PLAYING == cs
                  || CacheState.STREAMING == cs) {
                  if (!samePlaylist
                    || !currentTrack) {
                    activity.audioCacheService.setStatus(
                      fromUri, CacheState.STOPPED);
                    changed = true;
                  } 
                } 
              } 
              // This runs whether or not the url was tracked. The current track's record is set to
              // STREAMING or PLAYING while the service plays, or to PAUSED while paused; a stopped
              // service changes nothing.
              if (samePlaylist
                && currentTrack) {
                if (activity.audioService.isPlaying()) {
                  activity.audioCacheService.setStatus(fromUri,
                    activity.audioService.isStreaming() 
                    ? CacheState.STREAMING 
                    : CacheState.PLAYING); 
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(fromUri, 
                    CacheState.PAUSED);
                  changed = true;
                } 
              } 
            } 
          } 
        } else {
          final int count = activity.playlist.size();
          for (int i = 0; i < count && !this.isCancelled(); ++i) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String fromUri = item.url;
              if (activity.audioCacheService.isTracked(fromUri)) {
                CacheItem cacheItem =
                  activity.audioCacheService.getItem(fromUri);
                if (cacheItem.downloaded) {
                  boolean keepFiles = keepStreamingFiles
                    && activity.cacheFileExists(cacheItem.fileName);
                  if (!keepFiles) {
                    activity.audioCacheService.setDownloaded(fromUri, false);
                    changed = true;
                  }
                } else if (CacheState.DOWNLOADED == cacheItem.state) {
                  boolean keepFiles = keepStreamingFiles
                      && activity.cacheFileExists(cacheItem.fileName);
                  if (keepFiles) {
                    activity.audioCacheService.setDownloaded(fromUri, true);
                  } else {
                    activity.audioCacheService.setStatus(fromUri, CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      // Boxed here because onPostExecute receives the value as an Object.
      return new Boolean(changed);
    }

    Audio516045 activity;
  } 

  /**
   * Background color taken from the toolbar swatch; onToolbarSwatchReady applies it to the
   * controls layout.
   */
  private int toolbarColor;
  private static boolean defaultFlag = true;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * A value of -1 means no request is pending. Otherwise the pair holds the permission request
   * code and the playlist position across the rationale dialog, the runtime permission prompt and
   * the write-settings screen, and each ends by resetting both to -1.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionExtra = -1;
  /**
   * Reloaded from PodcastPreferences at every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is kept and reused by showToast, so a new message replaces the one on screen instead
   * of queueing behind it.
   */
  private Toast toast = null;
  /**
   * Starting tints only; applyToolbarTheme, run at the end of onCreate, replaces both when the
   * toolbar theme attribute resolves or a color is passed in.
   */
  private int shuffleColor = -536870913;
  private int repeatColor = -536870913;
  /**
   * serviceBinding is set before bindService and serviceBound once onServiceConnected runs. onStop
   * unbinds when either is set, so a bind that has not connected yet is released too.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Taken from the return value of bindService, so a failed bind is not later unbound.
   */
  private boolean cacheBound;
  /**
   * Static, so every instance of this activity shares one checker for isParentReachable.
   */
  private static MivorioActivity.ParentChecker sharedPlaybackState = 
    new MivorioActivity.ParentChecker();
  /**
   * Switches for the row context menu. The ringtone entry also needs telephony; with share false,
   * no share entry is added.
   */
  private boolean showRingtoneOption = true;
  private boolean showNotificationOption = true;
  private boolean showAlarmOption = true;
  private boolean showShareOption = false;
  /**
   * When false, onCreateOptionsMenu removes the share action from the options menu.
   */
  private boolean showShareMenu = false;
  private boolean titleBlinkVisible = false;
  /**
   * Created with the activity on the main thread; dialog work is posted through it so it runs
   * after the current dialog callback returns.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate.
   */
  private int rotation = -1;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  protected LinearLayoutManager layoutManager;
  /**
   * -1 means unset; onCreate fills it from AppInfo.getAppNameResId and the share fallback passes
   * it to AppInfo.getAppName.
   */
  int themeColor = -1;
  /**
   * Content of the track info dialog. These fields are written by showTrackInfo, read by
   * onPrepareDialog, and saved and restored with the instance state so the dialog can be rebuilt
   * after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. Non-null while the progress dialog is active; it is saved
   * under "GettingTrackInfo", and onCreate treats its presence as a reason to force playlist
   * expansion.
   */
  AudioItem pendingTrackItem;
  /**
   * Running track info task. The progress dialog's cancel listener and onDestroy cancel it.
   */
  TrackInfoTask pendingTask;
  /**
   * Asset descriptor opened for an AssetInfoTask; the progress dialog's cancel listener closes it.
   */
  AssetFileDescriptor pendingFd;
  /**
   * Url of the last live stream whose info fetch gave nothing. hasNewHtml compares against it, so
   * a second request for that stream shows the empty dialog without fetching again. Saved as
   * "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * Current cache sync task; onStop cancels it.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * The list this activity shows. It is replaced by the playlist manager's copy on load or
   * expansion, or by the service's copy on connection when both are the same list.
   */
  private Playlist playlist;
  private AudioService audioService;
  /**
   * Row to play once, taken from the launching intent's "AutoPlayTrack" extra; -1 means none.
   * refreshList or onServiceConnected consumes it and sets it back to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Set when the cache connection is made. Where it is null, the download and delete actions fall
   * back to starting AudioCacheService with an intent.
   */
  private AudioCacheService audioCacheService;
  private CacheSession cacheService;
  /**
   * Views looked up lazily by their setters. onStop clears trackTitleView and seekBar so they are
   * fetched again after a restart.
   */
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private View trackInfoView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Null until the options menu exists or when the refresh action has been removed; the refresh
   * animation calls check for null first.
   */
  private MenuItem refreshMenuItem;
  protected RecyclerView recyclerView;
  /**
   * Last text put in the track title view. It is saved and restored, and compared with the
   * no_track string to decide whether to overwrite or clear the title.
   */
  private String statusText;

  /**
   * Builds the "listening to" text. For example, title "Song" with album "", artist "Band" and
   * year "1999" gives "Song (Band, 1999)". A shareable uri is appended after a space. With no
   * title, the uri alone is used. A non-empty result goes through R.string.listening_to; an
   * empty one is returned as it is.
   */
  private String getNowPlayingText(AudioItem item) {    
    String str = "";
    if (item != null) {
      String title = item.title;
      if (title != null
        && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = 
          album != null && album.length() > 0;
        boolean hasArtist = 
          artist != null && artist.length() > 0;
        boolean hasYear = 
          year != null && year.length() > 0;

        // Example with no artist: title "Song", album "Live", year "2001" gives "Song (Live,
        // 2001)"; with only a year it gives "Song (2001)".
        if (hasAlbum || hasArtist || hasYear) {
          str = title + " (";
          if (hasAlbum) {
            str += album;
            if (hasArtist) {
              str += ", " + artist;
            }
            if (hasYear) {
              str += ", " + year;
            }
          } else if (hasArtist) {           
            str += artist;
            if (hasYear) {
              str += ", " + year;
            }
          } else if (hasYear) {
            str += year;
          }
          str += ")";
        } else {
          str = title;
        }
        if (item.hasWebUrl()) {
          if (str.length() > 0) {
            str += " ";
          }
          str += item.url;
        }
      } else {
        String uri = item.url;
        if (uri != null
          && uri.length() > 0) {
          str = item.url;
        }
      }
    }
    // The empty string is returned unformatted so callers can test its length and pick their own
    // fallback.
    return str.length() > 0 ? getString(R.string.listening_to, str) : "";
  }

  /**
   * The shuffle cases set handled, so the superclass does not see those items.
   */
  @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    boolean handled = false;
    switch (item.getItemId()) {
      // Saves the list scroll position before asking the playlist manager to rebuild the list from
      // the resource arrays.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      // Unlike the repeat entries, the shuffle entries count as handled with or without a
      // playlist.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = true;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = true;
        break;

      // Each repeat entry is handled only when a playlist exists; otherwise it falls through to
      // the superclass.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      // Only a toast is shown here; the list is not scrolled.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // The stop action is sent as an intent to the service's own class, whatever service class
      // the binding returned.
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      // Builds the share text. The service's now-playing text is preferred when it is prepared,
      // skipping empty text and the no_track placeholder, with the current item's web url
      // appended. Without a prepared service, the text comes from the playlist's current item, and
      // if everything is empty the app name is used.
      case R.id.share: {
          String msg = "";
          if (audioService != null
            && audioService.isPrepared()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null
              && trackTitle.length() > 0
              && !trackTitle.equals(getString(R.string.no_track))) {
              msg = getString(R.string.listening_to, trackTitle);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null
              && audioItem.hasWebUrl()
              && msg != null) {
              if (msg.length() > 0) {
                msg += " ";
              }
              msg += audioItem.url;
            }
          } else if (playlist != null) {
            int trackIndex = playlist.getCurrentIndex();
            // getCurrentIndex gives -1 when no track is current, and then msg stays empty so the
            // fallback applies.
            if (trackIndex != -1) {
              // Track currently loaded.
              msg = getNowPlayingText(playlist.getCurrentItem());
            }           
          }

          if (msg.length() == 0) {
            // Not sure what is playing, just acknowledge listening...
            msg = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
          }
          Intent sendIntent = new Intent();
          sendIntent.setAction(Intent.ACTION_SEND);
          sendIntent.setType("text/plain");
          sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
          startActivity(sendIntent);
          handled = true;
        }
        break;

      default:
        break;
    }

    // Items not handled here go to the superclass, and its answer is returned.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view at save time, and only while the info
    // dialog is showing.
    if (showingTrackInfo
      && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);  
    // Saved under "StartProgressWhenActionReady": if the refresh item did not exist yet, the
    // animation is replayed once onCreateOptionsMenu creates it.
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio516045_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
    protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the static checker shared by all instances of this activity.
    return sharedPlaybackState.isReachable(
        this,
        "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onToolbarSwatchReady(int bgColor, int invBgColor) {
    if (bgColor != -1) {
      toolbarColor = bgColor;
      LinearLayout controlsLayout = 
        (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(invBgColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Before the options menu exists there is no item to expand. refreshAnimating then records the
   * request, and onCreateOptionsMenu calls this again once the item is found.
   */
  private void startRefreshAnimation() {
    refreshAnimating = false;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    } else {
      refreshAnimating = true;
    }
  }

  /**
   * Clears the pending flag as well, so a menu built later does not start an animation that has
   * already ended.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshAnimating = false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);  

    setToolbarTitle(R.string.Audio516045_activity_title);

    // -1 is View.NO_ID, so the inflated root keeps the id set in its own layout. An inflate that
    // returns null hides the stub.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(-1);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton)this.findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)this.findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)this.findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // There is no null check, so audio_main must contain R.id.recycler. The list size does not
    // depend on its contents, hence setHasFixedSize.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Becomes true when a track info fetch was in progress before recreation; it forces the
    // playlist to be expanded again.
    boolean headless = false;

    if (themeColor == -1) {
      themeColor = AppInfo.getAppNameResId(this);
    }

    // Mirrors onSaveInstanceState key for key. The title text is shown at once so the controls are
    // not blank while the service rebinds.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      headless = pendingTrackItem != null;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitleText(statusText);
      }
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Extras are read only on a fresh launch, so a rotation does not replay the autoplay request.
    Intent srcIntent = this.getIntent();
    autoPlayPending = false;
    if (srcIntent != null && savedInstanceState == null) {
      autoPlayTrack = srcIntent.getIntExtra("AutoPlayTrack", -1);

      srcIntent.getBooleanExtra("fromNotification", false);
    }

    // If the playlist manager is not busy, a check of the track resources decides whether the list
    // needs the manager or can be built here.
    if (!Audio516045_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.resourcesLoaded(
          this, 
          R.array.Audio516045_track_types, 
          R.array.Audio516045_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // Load completed playlist json file, or kick off expanding 
        long maxAgeMillis = 
          !showingTrackInfo && !headless ?
          1000 * 60 * 60 * 24 : // Max age is one day
          0L;             // Force expanding of playlist
        loadPlaylist(maxAgeMillis);
      } else {
        // Build the playlist directly from the track arrays
        Playlist.PlaylistExpander expander =
          new Playlist.PlaylistExpander(this);
        expander.prefix = "Audio516045/playlist_954568_821064_516045";
        Playlist.PlaylistExpander tracks = expander.fromResources(
            this, 
            R.array.Audio516045_track_files, 
            R.array.Audio516045_track_titles, 
            R.array.Audio516045_track_descriptions, 
            R.array.Audio516045_track_types);
        tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.ownerClassName = getClass().getName();
        playlist = tracks.build();

        refreshList();
      }
    } else {
      // The manager is already loading, so the restored flags are kept after recreation; only a
      // fresh launch recomputes them. The spinner runs while the manager expands.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.resourcesLoaded(
            this, 
            R.array.Audio516045_track_types, 
            R.array.Audio516045_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio516045_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Lets the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = 
      (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 makes applyToolbarTheme derive the control tint from the toolbar theme attribute.
    applyToolbarTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
        // scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.audio_context_menu_track_info)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              // Closing the dialog by OK or by cancel clears the flag, so a later recreation does
              // not show it again.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();

      case DIALOG_OBTAINING_TRACK_INFO: {
          ProgressDialog progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          // Cancelling the progress dialog stops the fetch, closes any opened asset descriptor and
          // clears the pending fields. removeDialog then makes the next request build a fresh
          // dialog. Nothing happens if no task was started.
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              if (pendingTask != null) {
                pendingTask.cancel(true);
                if (pendingFd != null) {
                  try {
                    pendingFd.close();
                  } catch (IOException e) {
                    // already closed
                  }
                  pendingFd = null;
                }
                pendingTask = null;
                pendingTrackItem = null;
                removeDialog(DIALOG_OBTAINING_TRACK_INFO);
              }
            }
          });
          return progressDialog;
        }

      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      // Each of artist, album, year, shoutcast and description shows its heading, divider line and
      // text only when the value is non-empty; otherwise all three are hidden.
      if (showingTrackInfo
        && trackInfoView != null) {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty or missing title shows the track_has_no_title text instead.
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
            ? trackInfoTitle
            : getString(R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null
          && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null
          && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null
          && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null
          && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null
          && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll offset is restored only when a description is shown, and the scroll is
            // posted so it runs after the dialog has laid out its content.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Restore the saved scroll position once laid out
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    } else if (id == DIALOG_OBTAINING_TRACK_INFO) {
      // The progress dialog starts the fetch that suits the item. Live streams use
      // TrackInfoFetchTask, unless that url already failed. Asset files use AssetInfoTask on an
      // opened descriptor, and anything else uses StreamInfoTask on the url. Every callback path
      // ends in showTrackInfo.
      final AudioItem item = this.pendingTrackItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // hasNewHtml is false for the url in lastBadHtml, so a stream that gave no info before
          // goes straight to the empty dialog.
          if (hasNewHtml(item.url)) {
            this.pendingTrackItem = item;
            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
              public void onTrackProgress(int progress, int max) {
              }

              @Override
              public void onTrackInfoReady(TrackInfo2 trackInfo) {
                showTrackInfo(item, trackInfo);
              }

              @Override
              public void onTrackInfoFailed() {
                showTrackInfo(item, TrackInfo2.empty());
              }

              public void onTrackCancelled() {
              }
            };
            TrackInfoFetchTask shoutcastTask = new TrackInfoFetchTask(callback);
            pendingTask = shoutcastTask;
            shoutcastTask.execute(new String[]{item.url});
            return;
          }
          showTrackInfo(item, TrackInfo2.empty());
          return;
        }
        this.pendingTrackItem = item;
        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
          public void onTrackProgress(int progress, int max) {
          }

          @Override
          public void onTrackInfoReady(TrackInfo2 trackInfo) {
            showTrackInfo(item, trackInfo);
          }

          @Override
          public void onTrackInfoFailed() {
            showTrackInfo(item, TrackInfo2.empty());
          }

          public void onTrackCancelled() {
          }
        };
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(callback);
          pendingTask = assetTask;
          try {
            String fileName = item.url;
            String folder = playlist != null ? playlist.audioFolder : null;
            // Example: audioFolder "music" and url "a.mp3" give "music/a.mp3"; a null or empty
            // folder leaves "a.mp3".
            String path = folder != null && !"".equals(folder)
              ? folder + "/" + fileName
              : fileName;
            pendingFd = getAssets().openFd(path);
            assetTask.execute(new AssetFileDescriptor[]{pendingFd});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            pendingTask = null;
            this.pendingTrackItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  showTrackInfo(item, TrackInfo2.empty());
                }
              });
            }
            return;
          }
        }
        StreamInfoTask remoteTask = new StreamInfoTask(callback);
        pendingTask = remoteTask;
        remoteTask.execute(new String[]{item.url});
        return;
      }
      // Reached when no item is pending, for example after the fetch was cleared; the progress
      // dialog is removed on a later main-thread turn rather than from inside its own prepare
      // call.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(DIALOG_OBTAINING_TRACK_INFO);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(
            getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
    protected void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrackItem = null;
    audioService = null;   
    super.onDestroy();
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent(
          "com.mivorio.dev821064.app954568.audio.action.START", 
          null, 
          this, 
          AudioService.class);
      intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound alongside, so the cache actions of the row menu reach it.
    if (!cacheBound) {
      // Binding to the cache service here lets the download, cancel and delete actions call it
      // directly instead of going through intents.
      cacheBound = bindService(new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class),
          cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      // Local broadcasts from the audio service, handled by AudioServiceReceiver only while it
      // plays this playlist.
      IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev821064.app954568.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      // Results of SetRingtoneService, started by setAsRingtone.
      IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      // Replies from the playlist manager to loadPlaylist, savePlaylist and expandPlaylist.
      IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.Audio516045.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev821064.app954568.Audio516045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev821064.app954568.Audio516045.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev821064.app954568.Audio516045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev821064.app954568.Audio516045.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Refreshes the controls from whatever service reference is held now; onServiceConnected runs
    // the same update again once the binding completes.
    updatePlaybackControls();
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable
      && !Audio516045_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || serviceBinding) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    resetTitleBlink();
    // Dropping the cached title view makes updatePlaybackControls rewrite the title from the
    // service after a restart.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio516045_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    resumeFromRetain = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1
          && pendingPermissionExtra != -1) {
          requestRingtonePermission(pendingPermissionRequest, pendingPermissionExtra);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingPermissionExtra = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case PERMISSIONS_REQUEST_WRITE_RINGTONE:
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case PERMISSIONS_REQUEST_WRITE_NOTIFICATION:
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case PERMISSIONS_REQUEST_WRITE_ALARM:
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionExtra = -1;
  }

  /**
   * The same click listener serves both buttons and tells them apart by its which argument; back
   * or outside touches go to the cancel listener.
   */
  private void showPermissionDialog(
      String message, 
      DialogInterface.OnClickListener clickListener, 
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * Stores the request before any dialog, because the permission result arrives later in
   * onRequestPermissionsResult. If storage permission is missing, the user first sees a rationale
   * dialog when the platform asks for one, or a direct request otherwise. If it is already
   * granted, the ringtone is set at once and the pending pair is cleared.
   */
  private void requestRingtonePermission(int requestCode, int position) {
    pendingPermissionRequest = requestCode;
    pendingPermissionExtra = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
      != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(
                        Audio516045.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
                    break;

                  default:
                    pendingPermissionRequest = -1;
                    pendingPermissionExtra = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionExtra = -1;
              }
            });
        return;
      }
      ActivityCompat.requestPermissions(
          this, 
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
          requestCode);
      return;
    }
    switch (requestCode) {
      case PERMISSIONS_REQUEST_WRITE_RINGTONE:
        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case PERMISSIONS_REQUEST_WRITE_NOTIFICATION:
        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case PERMISSIONS_REQUEST_WRITE_ALARM:
        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionExtra = -1;
  }

  /**
   * Explains the need first, then opens the system screen where this app may be allowed to change
   * settings. onActivityResult picks up the result under REQUEST_WRITE_SETTINGS, and declining or
   * cancelling clears the pending pair.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    pendingPermissionRequest = requestCode;
    pendingPermissionExtra = position;
    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // A package: uri naming this app, so the settings screen opens on its own entry.
                  intent.setData(Uri.parse("package:com.mivorio.dev821064.app954568"));
                  startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                }
                break;

              default:
                pendingPermissionRequest = -1;
                pendingPermissionExtra = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionExtra = -1;
          }
        });
  }

  /**
   * The checks run in this order: external storage mounted, playlist present, index valid, then no
   * live stream and telephony for ringtones. Each failure shows its own toast. On success the
   * item, audio folder and type go to SetRingtoneService, which reports back by broadcast.
   */
  private void setAsRingtone(int index, int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast toast = Toast.makeText(
                this, 
                getString(
                  R.string.unable_to_set_live_stream, 
                  getRingtoneTypeName(type)), 
                Toast.LENGTH_LONG);
            toast.show();
          } else if (!hasTelephony()
            && type == RingtoneManager.TYPE_RINGTONE) {
            Toast toast = Toast.makeText(
                this, 
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG);
            toast.show();
          } else {
            Intent i = new Intent(Audio516045.this, SetRingtoneService.class);
            i.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_ITEM", item);
            i.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            i.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(i);
          }
        } else {
          Toast.makeText(
              this, 
              R.string.error_could_not_get_selected_item, 
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(
            this, 
            R.string.error_no_playlist, 
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast toast = Toast.makeText(
          this, 
          getString(
            R.string.unable_to_set_no_external_storage, 
            getRingtoneTypeName(type)), 
          Toast.LENGTH_LONG);
      toast.show();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareMenu) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (refreshAnimating) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onPlaylistItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null
      && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_ITEM_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (showRingtoneOption
        && hasTelephony()) {
        menu.add(MENU_ITEM_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationOption) {
        menu.add(MENU_ITEM_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmOption) {
        menu.add(MENU_ITEM_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareOption) {
        menu.add(MENU_ITEM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int position = item.getItemId();
    if (position != -1) {
      final int menuID = item.getGroupId();
      switch (menuID) {
        // Showing the progress dialog triggers onPrepareDialog, which starts the fetch for
        // pendingTrackItem.
        case MENU_ITEM_GROUP_TRACK_INFO:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
              trackItem.type.isLiveStream();
              pendingTrackItem = trackItem;
              showDialog(DIALOG_OBTAINING_TRACK_INFO);
            }
          }
          break;

        case MENU_ITEM_GROUP_RINGTONE:
          if (showRingtoneOption) {
            // On API 23 and later the app must be allowed to write system settings before the
            // storage permission is asked for; the same two-step flow serves notification and
            // alarm sounds.
            if (canWriteSettings()) {
              requestRingtonePermission(
                  PERMISSIONS_REQUEST_WRITE_RINGTONE, 
                  position);
            } else {
              requestWriteSettingsPermission(
                  PERMISSIONS_REQUEST_WRITE_RINGTONE, 
                  position);
            }
          }
          break;

        case MENU_ITEM_GROUP_NOTIFICATION:
          if (showNotificationOption) {
            if (canWriteSettings()) {
              requestRingtonePermission(
                  PERMISSIONS_REQUEST_WRITE_NOTIFICATION, 
                  position);
            } else {
              requestWriteSettingsPermission(
                  PERMISSIONS_REQUEST_WRITE_NOTIFICATION, 
                  position);
            }
          }
          break;

        case MENU_ITEM_GROUP_ALARM:
          if (showAlarmOption) {
            if (canWriteSettings()) {
              requestRingtonePermission(
                  PERMISSIONS_REQUEST_WRITE_ALARM, 
                  position);
            } else {
              requestWriteSettingsPermission(
                  PERMISSIONS_REQUEST_WRITE_ALARM, 
                  position);
            }
          }
          break;

        case MENU_ITEM_GROUP_SHARE: {
            // show share dialog...
            if (showShareOption) {
              // The share intent stays null when the playlist or the item is missing, so a toast
              // is shown and nothing is started.
              Intent intent = null;
              if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                  String msg = getNowPlayingText(audioItem);
                  if (msg.length() == 0) {
                    // Not sure what is playing, just acknowledge listening...
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                  }
                  intent = new Intent();
                  intent.setAction(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, msg);
                } else {
                  Toast.makeText(
                      this, 
                      R.string.error_could_not_get_selected_item, 
                      Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(
                    this, 
                    R.string.error_no_playlist, 
                    Toast.LENGTH_LONG).show();
              }

              if (intent != null) {
                startActivity(intent);
              }
            }
          } 
          break;

        case MENU_ITEM_GROUP_PLAY_CACHED:
        case MENU_ITEM_GROUP_PLAY:
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;

        case MENU_ITEM_GROUP_CACHE_PAUSE:
          // Pause and stop act only on the row the service is playing from this same playlist.
          // Playback restarts from zero afterwards, with continue-playback turned off.
          if (audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(position)) {
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        case MENU_ITEM_GROUP_CACHE_STOP:
          if (audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(position)) {
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        // On the current track this seeks back to the start and zeroes the cache progress. On any
        // other row only the progress is zeroed, which needs the cache service. The list is
        // redrawn only when something was reset.
        case MENU_ITEM_GROUP_CACHE_CANCEL: {
            boolean handled = false;
            if (audioService != null
              && playlist != null) {
              boolean currentTrack = playlist.isSameAs(audioService.getPlaylist())
                && playlist.isCurrentIndex(position);
              if (currentTrack) {
                audioService.resumePosition = 0;
                audioService.setContinuePlayback(false);
                audioService.seekTo(0);
                if (audioCacheService != null) {
                  final String fromUri = playlist.getItemKey(position);
                  audioCacheService.setProgress(fromUri, 0);
                }
                handled = true;
              } else if (audioCacheService != null) {
                final String fromUri = playlist.getItemKey(position);
                audioCacheService.setProgress(fromUri, 0);
                handled = true;
              }
              if (handled) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
          } 
          break;

        // Live streams and items that cannot be cached are ignored. The bound cache service is
        // called directly when present; otherwise the service is started with a DOWNLOAD intent
        // that has autoplay off.
        case MENU_ITEM_GROUP_CACHE_DOWNLOAD:
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(position);
            if (item2 != null
              && item2.isCacheable()
              && !item2.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(item2.url);
              } else {
                Intent svcIntent = 
                  new Intent(
                      "com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", 
                      null, 
                      this.getApplicationContext(), 
                      AudioCacheService.class);
                svcIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", 
                  item2.url);
                svcIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", 
                  false);
                startService(svcIntent);
              }
            }
          }
          break;

        case MENU_ITEM_GROUP_CACHE_CANCEL_DOWNLOAD:
          if (playlist != null
            && audioCacheService != null) {
            AudioItem item2 = playlist.getItem(position);              
            if (item2 != null) {
              audioCacheService.cancelDownload(item2.url);
            }
          }
          break;

        case MENU_ITEM_GROUP_CACHE_DELETE:
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(position);
            if (item2 != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCache(item2.url);
              } else {
                Intent svcIntent = 
                  new Intent(
                      "com.mivorio.dev821064.app954568.AudioCache.action.DELETE", 
                      null, 
                      this.getApplicationContext(), 
                      AudioCacheService.class);
                svcIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", 
                  item2.url);
                startService(svcIntent);
              }
            }
          }
          break;

        // Queues a download that plays the row when it finishes. A PLAY intent for this row and
        // playlist is wrapped in a PendingIntent for the cache service to fire. It also carries a
        // PendingIntent that reloads this activity's playlist JSON, so the service can rebuild the
        // list. Request codes come from IdGenerator.next().
        case MENU_ITEM_GROUP_CACHE_AUTO_PLAY:
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(position);
            if (item2 != null
              && item2.isCacheable()
              && !item2.type.isLiveStream()) {
              int requestCode = IdGenerator.next();
              Playlist tmpPlaylist = this.playlist;
              String autoPlayTitle =
                item2.title;

              Intent intent = new Intent(
                  "com.mivorio.dev821064.app954568.audio.action.PLAY", 
                  null, 
                  this, 
                  AudioService.class);
              intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX",
                position);
              intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE",
                0);
              if (tmpPlaylist != null) {
                intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_ID",
                  tmpPlaylist.id);
              }
              intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX",
                Audio516045_PlaylistManager.getActionPrefix());
              if (autoPlayTitle != null
                && !autoPlayTitle.isEmpty()) {
                intent.putExtra("com.mivorio.dev821064.app954568.extra.TITLE", autoPlayTitle);
              }
              Intent loadIntentFromPlaylist = Audio516045_PlaylistManager.createLoadIntent(
                  this, 
                  "Audio516045_playlist.json");
              intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(
                  this,
                  IdGenerator.next(),
                  loadIntentFromPlaylist,
                  0));
              PendingIntent autoPlayOnDownloadedIntent = 
                PendingIntent.getService(
                    this, 
                    requestCode, 
                    intent, 
                    0);
              // If no PendingIntent was created, a toast reports that the audio service could not
              // be started.
              if (autoPlayOnDownloadedIntent != null) {
                if (audioCacheService != null) {
                  audioCacheService.download(item2.url, 
                    false, 
                    true, 
                    autoPlayOnDownloadedIntent);
                } else {
                  Intent svcIntent = 
                    new Intent(
                        "com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", 
                        null, 
                        this.getApplicationContext(), 
                        AudioCacheService.class);
                  svcIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", 
                    item2.url);
                  svcIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", 
                    true);
                  svcIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT", 
                    autoPlayOnDownloadedIntent);
                  startService(svcIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(
                    this, 
                    R.string.error_unable_to_start_audio_service, 
                    Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
    public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
    protected void onResume() {
    super.onResume();
  }

  @Override
    protected void onPause() {
    super.onPause();
    savePlaybackState();
    resumeFromRetain = false;
  }

  private void applyToolbarTheme(int themeColor) {

    if (themeColor == -1) {
      int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (attr != 0) {
        int themeResID = ThemeUtils.getThemeColor(this, attr);
        themeColor = ThemeUtils.contrastColor(themeResID);
        shuffleColor = themeColor;
      }
    } else {
      shuffleColor = themeColor;
    }
    // repeatColor starts equal to the foreground and becomes a blend of the toolbar theme color
    // and the foreground whenever the theme attribute resolves.
    repeatColor = shuffleColor;

    int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (attr != 0) {
      int themeResID = ThemeUtils.getThemeColor(this, attr);
      repeatColor = ThemeUtils.blendColors(themeResID, shuffleColor);
    }

    ImageView ctrlIcon = (ImageView)findViewById(R.id.play);
    if (ctrlIcon != null) {
      ctrlIcon.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
    }
    ctrlIcon = (ImageView)findViewById(R.id.pause);
    if (ctrlIcon != null) {
      ctrlIcon.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textCtrl = (TextView)findViewById(R.id.track_title);
    if (textCtrl != null) {
      textCtrl.setTextColor(shuffleColor);
    }

    textCtrl = (TextView)findViewById(R.id.time_current);
    if (textCtrl != null) {
      textCtrl.setTextColor(shuffleColor);
    }

    ctrlIcon = (ImageView)findViewById(R.id.prev);
    if (ctrlIcon != null) {
      ctrlIcon.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
    }
    ctrlIcon = (ImageView)findViewById(R.id.next);
    if (ctrlIcon != null) {
      ctrlIcon.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
    }
    ctrlIcon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (ctrlIcon != null) {
      ctrlIcon.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
    }
    ctrlIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (ctrlIcon != null) {
      ctrlIcon.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
    }

    textCtrl = (TextView)findViewById(R.id.time_total);
    if (textCtrl != null) {
      textCtrl.setTextColor(shuffleColor);
    }
  }

  /**
   * Stores the text in statusText even when no title view exists, so the text can still be saved
   * and compared.
   */
  private void setTrackTitleText(String trackTitle) {
    statusText = trackTitle;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  private void setCurrentTimeText(String currentTimeStr) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTimeStr);
    }
  }

  private void setTotalTimeText(String totalTimeStr) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTimeStr);
    }
  }

  /**
   * Only the three RingtoneManager types used by the permission flow are expected here; any other
   * value throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * The item comes from the adapter, so refreshList must have set one first, and nothing plays
   * while audioService is null. The service receives this playlist and a play intent for the
   * index. If it is not bound, the same intent is used to bind again; otherwise the controls
   * update at once.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? 
      (AudioItem)adapter.getItem(index) : 
      null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setContinuePlayback(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX",
          index);
        startService(intent);
        // Clearing the cached title view lets updatePlaybackControls replace the title with the
        // new track's text.
        trackTitleView = null;
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlaybackControls();
        }
      }
    }
  }

  /**
   * Creates the adapter on first use or hands it the new playlist, then restores the saved scroll
   * row. Autoplay runs only when the service is stopped, or paused on another playlist. For
   * example, with autoPlayTrack 3 and the service paused on this same playlist, nothing plays and
   * autoPlayTrack still resets to -1.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(
          this, 
          this, 
          this, 
          playlist, 
          R.layout.audio_list_row_audio516045));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      int index = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
    if (playlist != null
      && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()
          || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          // Without a pending autoplay request the method ends here, so autoPlayPending is left as
          // it is.
          return;
        }
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()
          || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * The seek bar is looked up again on every call, and everything is skipped when the layout has
   * none. When the service plays this playlist, the bar, times and title follow it; otherwise the
   * controls return to the idle no_track state.
   */
  private void updatePlaybackControls() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null
        && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The title is overwritten only when no title view is cached, nothing is stored, or the
          // placeholder is showing, so a title set by a broadcast is not replaced.
          if (trackTitleView == null
            || statusText == null
            || statusText.equals(getString(R.string.no_track))) {
            setTrackTitleText(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String currentTimeStr;
          // getPosition and getDuration give -1 when unknown, and then the text shows "0:00".
          if (position != -1) {
            seekBar.setProgress(position);
            currentTimeStr = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            currentTimeStr = "0:00";
          }
          setCurrentTimeText(currentTimeStr);
          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            // Starts the one-second progress tick only while playing; progressUpdater then
            // reschedules itself.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // User drags seek the service only while it plays this playlist, but the time label
        // follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser
              && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(formatTime(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitleText(getString(R.string.no_track));
      resetTitleBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void updatePlayPauseButtons(boolean updateUi) {
    // The pause button is shown only when the caller says the service is playing and it is this
    // playlist; exactly one of play and pause stays visible.
    final boolean showingPause = updateUi && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showingPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showingPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SHUFFLE keeps the current drawable and takes the full foreground color; SEQUENTIAL and any
   * other mode reset the shuffle icon and use the indicator color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton imgBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imgBtn != null) {
      switch (mode) {
        case SEQUENTIAL:
          imgBtn.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imgBtn.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          imgBtn.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          imgBtn.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imgBtn.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS uses the repeat icon in the full
   * foreground color, and OFF uses it in the indicator color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView imgView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imgView != null) {
      switch (mode) {
        case OFF: 
          imgView.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imgView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          imgView.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imgView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          imgView.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imgView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          imgView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imgView.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imgView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  @Override
    public void onClick(View v) {
    if (v != null) {
      final int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // The playlist's current index may be -1 when no track is current, and it is passed on
          // as it is; 0 is sent only when there is no playlist.
          intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX",
            playlist != null ? 
            playlist.getCurrentIndex() : 
            0);
          intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE",
            0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // While the service plays this playlist, previous and next go to the service; otherwise
        // only the local current index moves and the list redraws.
        if (isPlayingCurrentPlaylist()) {
          if (audioService != null) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
          }
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(
                this, 
                R.string.error_no_playlist, 
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          if (audioService != null) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
          }
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(
                this, 
                R.string.error_no_playlist, 
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new mode.
        final Playlist.ShuffleMode newMode = getShuffleMode();
        if (newMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(
              Playlist.ShuffleMode.SHUFFLE, 
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(
              Playlist.ShuffleMode.SEQUENTIAL, 
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
        final Playlist.RepeatMode newMode = getRepeatMode();
        switch (newMode) {
          case OFF:
            setRepeatMode(
                Playlist.RepeatMode.ONE_TRACK, 
                getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(
                Playlist.RepeatMode.ALL_TRACKS, 
                getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(
                Playlist.RepeatMode.OFF, 
                getString(R.string.repeat_is_off));
            break;

          default:
            break;
        } 
      } 
    } 
  }

  private static String getEventName() {
    // Lowercasing gives "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  private static String formatTime(int position) {
    return TimeFormatter.format(position);
  }

  /**
   * Compares playlists only, not playback state, so this is true even while the service is stopped
   * on this list.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null 
      && playlist != null
      && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Writing system settings needs a runtime grant only from API 23; older versions always return
   * true.
   */
  private boolean canWriteSettings() {
    boolean canWrite = false;
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }
    return canWrite;
  }

  /**
   * A missing TelephonyManager counts as telephony; only a phone type of PHONE_TYPE_NONE means the
   * device has none.
   */
  private boolean hasTelephony() {
    boolean hasTelephony = false;

    TelephonyManager telephonyManager = 
      (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null
      || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {

      hasTelephony = true;
    }

    return hasTelephony;
  }

  /**
   * False for a null link or for the url recorded in lastBadHtml.
   */
  private boolean hasNewHtml(String link) {
    final boolean newHtml = link != null
      && !link.equals(lastBadHtml);
    return newHtml;
  }

  /**
   * False without a bound cache service or with an empty name; otherwise the service turns the
   * name into the path that is checked.
   */
  private boolean cacheFileExists(String fileName) {
    return audioCacheService != null
      && fileName != null
      && fileName.length() > 0
      && new File(audioCacheService.getCachePath(fileName)).exists();
  }

  /**
   * Clears the pending fetch fields at once, then posts the dialog update to the main thread. The
   * update closes the progress dialog, fills the info fields and shows the info dialog.
   */
  private void showTrackInfo(
      final AudioItem item, 
      final TrackInfo2 info) {
    pendingTask = null;
    pendingFd = null;
    pendingTrackItem = null;

    if (handler != null) {
      Runnable showInfo = 
        new Runnable() {
          @Override
          public final void run() {
            removeDialog(DIALOG_OBTAINING_TRACK_INFO);
            final String lineSep =
              System.getProperty("line.separator");
            String shoutcastInfo =
              "";
            // Real info is told apart from a failure by comparing references with
            // TrackInfo2.empty(). A non-empty song title goes below the item title after two line
            // separators.
            if (info != null
              && info != TrackInfo2.empty()) {
              if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
              } else {
                trackInfoTitle = item.title;
              }
              final int statusRes =
                info.online != 0 ? 
                R.string.metadata_status_online :
                R.string.metadata_status_offline;
              String status = 
                getString(statusRes);
              String currLis = 
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
              String pkLis = 
                getString(R.string.metadata_peak_listeners, info.peakListeners);
              String maxLis = 
                getString(R.string.metadata_max_listeners, info.maxListeners);
              String bitRate = 
                getString(R.string.metadata_bitrate, info.bitrate);
              // Builds five lines: status, current and unique listeners, peak, maximum and
              // bitrate.
              shoutcastInfo += status
                + lineSep + currLis 
                + lineSep + pkLis
                + lineSep + maxLis
                + lineSep + bitRate;
            } else {
              trackInfoTitle = item.title;
            }
            trackInfoShoutcast = shoutcastInfo;
            // Artist, album and year are always cleared here, so their sections stay hidden.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
            // A live stream that gave no info is recorded, so asking again shows the empty dialog
            // without fetching.
            if (item.type.isLiveStream()
              && (info == null || info == TrackInfo2.empty())) {
              lastBadHtml = item.url;
            }
          }
        };
      handler.post(showInfo);
    }
  }

  /**
   * Asks the playlist manager to load the saved JSON if it is younger than the limit. The answer
   * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
   */
  private void loadPlaylist(long maxAgeMillisec) {
    Intent intent = new Intent(
        "com.mivorio.dev821064.app954568.Audio516045.PlaylistManager.action.LOAD", 
        null, 
        Audio516045.this, 
        Audio516045_PlaylistManager.class);
    intent.putExtra(
      "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", 
      "Audio516045_playlist.json");
    intent.putExtra(
      "com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", 
      maxAgeMillisec);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev821064.app954568.Audio516045.PlaylistManager.action.SAVE", 
        null, 
        Audio516045.this, 
        Audio516045_PlaylistManager.class);
    intent.putExtra(
      "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", 
      "Audio516045_playlist.json");
    // The manager takes the playlist from this static slot, so it must be set before the service
    // starts.
    Audio516045_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Places a playlist built from an expander with only the settings, not the track arrays, in the
   * manager's slot. The track resource ids go with the intent, and the manager is told to save
   * once it has expanded. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev821064.app954568.Audio516045.PlaylistManager.action.EXPAND", 
        null, 
        getApplicationContext(), 
        Audio516045_PlaylistManager.class);

    Playlist.PlaylistExpander expander =
      new Playlist.PlaylistExpander(this);
    expander.prefix = "Audio516045/playlist_954568_821064_516045";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio516045_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra(
      "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", 
      R.array.Audio516045_track_files);
    intent.putExtra(
      "com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", 
      R.array.Audio516045_track_titles);
    intent.putExtra(
      "com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
      R.array.Audio516045_track_descriptions);
    intent.putExtra(
      "com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
      R.array.Audio516045_track_types);

    intent.putExtra(
      "com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", 
      "Audio516045_playlist.json");

    intent.putExtra(
      "com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
      true);

    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Hands a newly loaded playlist to the service while keeping its place in the track order. When
   * the service list differs from the field but matches the new one, the current index carries
   * over; a service list for another playlist makes this return without any change.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null
      && newPlaylist != null) {
      Playlist servicePlaylist =
        audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.refreshState();
        if (!servicePlaylist.isEqualTo((Object)playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's index is trusted only if it still points at the service's current item.
          // Otherwise that item is searched for in the new list by identity, then by url. For
          // example, index 4 no longer holding the current item, which is found at 7, makes 7
          // current.
          int trackIndex =
            servicePlaylist.getCurrentIndex();
          if (trackIndex == -1
            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem trackItem =
              audioService.getCurrentItem();
            if (trackItem != null) {
              trackIndex = newPlaylist.indexOf(trackItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUrl(trackItem.url);
              }
            } else {
              trackIndex = -1;
            }
          } 
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        newPlaylist.playerState = audioService.getPlaybackState();
      } 
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

  private void startTitleBlink() {
    if (titleBlinker != null) {
      titleBlinker.start();
    }
  }

  /**
   * Stops the blink and leaves the current time visible; this needs the time view to be cached
   * already.
   */
  private void resetTitleBlink() {
    // Make sure title is visible, and blinker is set to start hidden.
    if (titleBlinker != null) {
      if (currentTimeView != null) {
        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * The stored PLAYLIST_MODE wins, with SEQUENTIAL as default; an unknown stored name makes
   * valueOf throw. The playlist, service and SEQUENTIAL fallbacks apply only when no preferences
   * are returned.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences settings = getPrefs();
    Playlist.ShuffleMode mode = settings != null
      ? Playlist.ShuffleMode.valueOf(
        settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
      : null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          mode = audioService.getShuffleMode();
        } else {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return mode;
  }

  /**
   * Same lookup order as getShuffleMode, using REPEAT_MODE with OFF as default.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences settings = getPrefs();
    Playlist.RepeatMode mode = settings != null
      ? Playlist.RepeatMode.valueOf(
        settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
      : null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else {
        if (audioService != null) {
          mode = audioService.getRepeatMode();
        } else {
          mode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return mode;
  }

  private static boolean canUpdateControls() {
    return true;
  }

  private static boolean canUpdateNowPlayingText() {
    return true;
  }

  /**
   * Fixed at false; onServiceConnected passes getCacheMode to setContinuePlayback, so
   * continue-playback is set off there.
   */
  private static boolean getMuteMode() {
    return false;
  }

  private static boolean getCacheMode() {
    return false;
  }

  /**
   * Named file holding the shuffle and repeat modes, apart from the activity's own
   * getPreferences(0) file, which holds the list index and player state.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(
        "com.mivorio.dev821064.app954568.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * Turning shuffle on shuffles the local list. The service's list is shuffled only when it does
   * not already share an order with the local list, so the two are not shuffled twice. commit
   * writes the mode synchronously, and a null or empty message shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null
      ? audioService.getPlaylist()
      : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null
          || !servicePlaylist.sharesOrderWith(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor =
        settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastMsg != null
      && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  /**
   * The service is given the mode first, then the local list, the indicator and the stored setting
   * are updated.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor =
        settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastMsg != null
      && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  /**
   * Stores the first fully visible row, with -1 from an empty or unlaid list becoming 0, plus the
   * player state name and current track when a playlist exists. Nothing is saved before onCreate
   * has made the layout manager.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences preferences = 
        getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor =
          preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Ignores empty messages; the single Toast is created on first use and only its text changes
   * afterwards.
   */
  private void showToast(String msg) {
    if (msg != null
      && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  @Override
  public void onPlaylistItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = 
      (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev821064.app954568.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Every broadcast is ignored unless the service plays this playlist. A state change updates the
   * controls and then always redraws the list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED".equals(action)) {
        final String stateValue = 
          intent.getStringExtra(
              "com.mivorio.dev821064.app954568.extra.STATE");
        intent.getIntExtra(
            "com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 
            0);
        // A missing or unknown STATE extra makes valueOf throw.
        final AudioService.PlaybackState state = 
          AudioService.PlaybackState.valueOf(stateValue);
        switch (state) {
          case Preparing: {
              if (audioService != null) {
                setTrackTitleText(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              resetTitleBlink();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
            } 
            break;

          case Stopped: {
              resetSeekBar();
              updatePlayPauseButtons(false);
              resetTitleBlink();
              // Clears a real title when playback stops but leaves the no_track placeholder as it
              // is.
              if (statusText != null
                && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText("");
              }
            } 
            break;

          case Playing: {
              canUpdateControls();
              updatePlaybackControls();
              updatePlayPauseButtons(true);
              resetTitleBlink();
            } 
            break;

          case Paused: {
              updatePlayPauseButtons(false);
              startTitleBlink();
            } 
            break;

          default:
            break;

        } 
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED".equals(action)) {
        // Without a seek bar the position broadcast leaves the time label unchanged.
        if (seekBar != null) {
          final int position =
            intent.getIntExtra(
                "com.mivorio.dev821064.app954568.extra.SEEK_POSITION",
                0);
          seekBar.setProgress(position);
          setCurrentTimeText(formatTime(position));
        } else {
          getMuteMode();
        }
      } else if ("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        canUpdateNowPlayingText();
        String text = 
          intent.getStringExtra(
              "com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track placeholder. Real text arriving while the service is
        // stopped and a real title is shown clears the title to "" instead.
        if (text == null
          || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null
          && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
          && statusText != null
          && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTrackTitleText(text);
      } else if ("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev821064.app954568.broadcast.ERROR".equals(action)) {
        String errMsg = 
          intent.getStringExtra(
              "com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");
        // A service error message replaces the track title.
        if (errMsg != null) {
          setTrackTitleText(errMsg);
        }
      }
    }
  }

  /**
   * Applies the manager's results. A loaded or expanded list replaces the field, takes the stored
   * modes and is synced to the service before the list is refreshed. NOT_LOADED starts an
   * expansion, and ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Computed before the field is replaced: true when the service has no list or holds the one
      // being replaced, so the new list is pushed to it as well.
      boolean updateServicePlaylist =
        audioService != null
          && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSameAs(playlist));

      if ("com.mivorio.dev821064.app954568.Audio516045.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        Playlist.RepeatMode repeatMode =
          getRepeatMode();
        Playlist.ShuffleMode shuffleMode =
          getShuffleMode();
        Playlist copyOfPlaylist =
          Audio516045_PlaylistManager.getCurrentPlaylist();
        if (copyOfPlaylist != null) {
          playlist = copyOfPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          // Saving right after loading keeps the stored JSON in line with the modes just applied.
          savePlaylist();

          if (updateServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }

          canUpdateControls();
          updatePlaybackControls();
          getMuteMode();
          if (audioService != null
            && isPlayingCurrentPlaylist()
            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            // A paused track on this playlist makes the time label blink again after the reload.
            startTitleBlink();
          }
          getCacheMode();
        } 
      } else if ("com.mivorio.dev821064.app954568.Audio516045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.mivorio.dev821064.app954568.Audio516045.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        Playlist.RepeatMode repeatMode =
          getRepeatMode();
        Playlist.ShuffleMode shuffleMode =
          getShuffleMode();
        Playlist copyOfPlaylist =
          Audio516045_PlaylistManager.getCurrentPlaylist();
        if (copyOfPlaylist != null) {
          playlist = copyOfPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();

          if (updateServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          getCacheMode();
        } 
        // Stops the spinner even when the manager gave no playlist.
        stopRefreshAnimation();
      } else if ("com.mivorio.dev821064.app954568.Audio516045.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev821064.app954568.Audio516045.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr =
          intent.getStringExtra(
              "com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // An unknown STATUS extra makes valueOf throw.
          PlaylistStatus status = 
            PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;

            case ERROR_LOADING:
              break;

            case ERROR_SAVING:
              break;

            default:
              break;
          }
        }
      } 
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      getCacheMode();
    }
  }
  /**
   * True while the track info dialog should be showing; saved and restored so onPrepareDialog
   * refills it after recreation.
   */
  boolean showingTrackInfo;

  /**
   * Defines callbacks for service binding, passed to bindService()
   */
  private ServiceConnection playbackConnection =
    new ServiceConnection() {
      @Override
        public final void onServiceConnected(
          ComponentName className, IBinder binder) {
        // The binder hands over the service through its reference, and the later null checks cover
        // an empty reference.
        audioService =
          (AudioService)((ServiceBinder)binder).reference.get();
        serviceBound = true;
        updatePlaybackControls();
        getMuteMode();
        if (audioService != null) {
          if (isPlayingCurrentPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              startTitleBlink();
            } 
          } 
        } 
        // If the service already holds a non-empty copy of this same playlist, the activity and
        // adapter adopt the service's copy with its current position; otherwise the service
        // receives this list. A pending autoplay then plays its row, or track 0, whatever the
        // service was doing.
        if (playlist != null
          && audioService != null) {
          Playlist playlistCopy = audioService.getPlaylist();
          if (playlistCopy != null
            && playlistCopy.size() != 0) {
            if (playlist.isSameAs(playlistCopy)) {
              playlist = playlistCopy;
              audioService.resumePosition = 0;
              audioService.setContinuePlayback(getCacheMode());
              getCacheMode();
              PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(playlistCopy);
              }
            } 
          } else {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(getCacheMode());
          }
          getCacheMode();
          if (autoPlayTrack >= 0) {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayPending = false;
          } else if (autoPlayPending) {
            playTrack(0);
            autoPlayPending = false;
          }
        }
        updateModeIndicators();
      }

      @Override
        public final void onServiceDisconnected(ComponentName arg0) {
        // Only the flag is cleared; the service reference is kept until onDestroy.
        serviceBound = false;
      }
    };

  private ServiceConnection cacheConnection =
    new ServiceConnection() {
      @Override
        public final void onServiceConnected(
          ComponentName className, IBinder binder) {
        // The shared cache index file is selected before this activity's own cache file is merged
        // into it.
        audioCacheService =
          (AudioCacheService)((ServiceBinder)binder).reference.get();
        cacheBound = true;
        audioCacheService.selectFile("audio_cache.dat");
        audioCacheService.mergeCache("Audio516045_cache.dat");
        getCacheMode();
      }

      @Override
        public final void onServiceDisconnected(ComponentName arg0) {
        cacheBound = false;
        cacheService = null;
        getCacheMode();
      }
    };

  private boolean resumeFromRetain;
  private boolean playlistExpandable;
  private boolean autoPlayPending;

  /**
   * Each tick flips the current time label between visible and invisible while a track is paused.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });
  /**
   * Set when a refresh animation is requested before the menu item exists.
   */
  private boolean refreshAnimating;
  /**
   * True when the playlist goes through the manager, so onCreateOptionsMenu keeps the refresh
   * action.
   */
  private boolean needRefreshAction;

  /**
   * Moves the seek bar and time label once a second and reschedules itself only while the service
   * plays. It ends when playback stops or onStop drops the seek bar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override 
      public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position =
            audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(formatTime(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
          return;
        } 
        getMuteMode();
      } 
    }
  };

}
