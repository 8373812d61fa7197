/*
 * An Android activity lists one audio playlist in a RecyclerView above a player bar (play, pause,
 * previous, next, seek bar, shuffle and repeat indicators) and drives playback through a bound
 * AudioService. The playlist is either built directly from resource arrays or loaded, expanded and
 * saved by Audio515926_PlaylistManager, whose replies come back as local broadcasts to
 * PlaylistManagerReceiver, while AudioServiceReceiver mirrors player state into the bar. onStart
 * binds the player and cache services and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so both must stay paired. Row context menus set sounds, share, show fetched
 * track info or manage cached audio.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

public class Audio515926 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean sDefaultEnabled = true;
  
  /**
   * One checker shared by every instance; isParentReachable asks it about the parent with the
   * fixed key "material".
   */
  private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
  
  /**
   * Set by onToolbarSwatchReady whenever it receives a primary colour other than -1, and used
   * there as the background of the music controls bar.
   */
  private int _primaryColor;
  
  /**
   * Last text given to setTitleText, kept even when the title view is not found yet. It is saved
   * across recreation, and several paths compare it with the no_track string to decide whether the
   * title may be replaced or blanked.
   */
  private String _statusText;
  
  /**
   * Filled by the player connection once binding completes and cleared in onDestroy. Binding is
   * asynchronous, so nearly every control checks it for null and does nothing, or works on the
   * local playlist only, until it arrives.
   */
  private AudioService _audioService;
  
  /**
   * Non-null exactly while the receiver is registered: onStart registers it only when null, and
   * onStop unregisters it and sets it back to null so the next start registers a fresh one.
   */
  private AudioServiceReceiver audioServiceReceiver;
  
  /**
   * Holds the result of bindService, so it becomes true as soon as the bind request is accepted,
   * before the connection callback runs. onStop relies on it to decide whether unbindService must
   * be called.
   */
  private boolean _cacheBound;
  
  /**
   * Cache service instance once its connection is up. While it is null, the cache actions of the
   * row menu fall back to starting AudioCacheService with a plain intent.
   */
  private AudioCacheService _audioCacheService;
  
  /**
   * Same register-in-onStart, unregister-in-onStop lifecycle as the audio receiver, for the
   * ringtone service replies.
   */
  private SetRingtoneReceiver setRingtoneReceiver;
  
  /**
   * Receives the load, save, expand and error replies of the playlist manager; registered and
   * unregistered with the other receivers.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;
  
  /**
   * Obtained in onCreate; onStart and onStop use it to register and unregister all three
   * receivers, so those calls depend on onCreate having run first.
   */
  private LocalBroadcastManager localBroadcastManager;
  
  /**
   * Cancelled and cleared in onStop so a sync cannot outlive the stopped activity.
   */
  private CacheSyncTask cacheTask;
  
  /**
   * Inflated each time the track info dialog is created; onPrepareDialog fills its fields and
   * onSaveInstanceState reads the scroll position of its description.
   */
  private View _trackInfoView;
  
  /**
   * Vertical scroll offset of the description inside the track info dialog. It is reset to 0 for
   * each new fetch, saved only while the dialog is visible, and reapplied in a posted runnable
   * after layout.
   */
  int _trackInfoScrollY;
  
  /**
   * The text fields shown by the track info dialog. A null or empty value hides that field's
   * heading, divider line and text together in onPrepareDialog; all six are written into the saved
   * instance state.
   */
  String _trackInfoTitle;
  
  String _trackInfoAlbum;
  
  String _trackInfoArtist;
  
  String _trackInfoYear;
  
  /**
   * Multi-line server status built only for live streams with server metadata; every other path
   * sets it to the empty string so the block is hidden.
   */
  String _trackInfoShoutcast;
  
  String _trackInfoDescription;
  
  /**
   * Item whose info is being fetched. The row menu sets it before showing the progress dialog,
   * onPrepareDialog reads it to start the fetch, and it is stored as a parcelable so a recreated
   * activity fetches again. It is cleared when the result is handled or the fetch is cancelled.
   */
  AudioItem _pendingTrackItem;
  
  /**
   * The running fetch task; cancelling the progress dialog or destroying the activity cancels it
   * through this field.
   */
  TrackInfoTask _metadataTask;
  
  /**
   * Descriptor opened for asset reads; the progress dialog closes it if the user cancels while the
   * asset task is running.
   */
  AssetFileDescriptor _metadataFd;
  
  /**
   * Last live stream url whose fetch produced no server info. differsFromLastHtml compares against
   * it so the same url is not fetched again, and it survives recreation through the instance
   * state. Declared volatile, so a write made on one thread is visible on another.
   */
  volatile String _lastBadHtml;
  
  /**
   * True when Playlist.resourcesLoaded reports the track arrays as loaded. In that case the
   * playlist goes through the manager (load, expand, save on stop) and the refresh action is kept;
   * otherwise the playlist is built once from resources in onCreate.
   */
  private boolean _playlistExpandable;
  
  /**
   * Requests that track 0 be played once both the service and the playlist are available; onCreate
   * resets it to false, and whichever of onServiceConnected or refreshList acts on it clears it.
   */
  private boolean _autoPlayPending;
  
  /**
   * Set when the framework asks for a non-configuration instance and cleared again in onPause.
   */
  private boolean _retainedForConfigChange;
  
  protected RecyclerView _recyclerView;
  
  protected LinearLayoutManager _layoutManager;
  
  /**
   * Refresh action of the options menu, or null before the menu exists or after the item was
   * removed. showRefreshItem expands its action view as a progress indicator while the playlist is
   * being expanded.
   */
  private MenuItem _refresh;
  
  /**
   * Remembers a request to show progress made while _refresh did not exist yet;
   * onCreateOptionsMenu honours it once the item is found. It is saved across recreation so a
   * running expansion keeps its indicator.
   */
  private boolean _startProgressWhenActionReady;
  
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it follows _playlistExpandable and
   * is saved across recreation.
   */
  private boolean _needRefreshAction;
  
  /**
   * True while the track info dialog is open; the OK button and cancelling clear it. It is saved
   * across recreation and, together with a pending fetch, changes the maximum age passed to
   * loadPlaylist in onCreate.
   */
  boolean _showingTrackInfo;
  
  /**
   * The activity's playlist. It may be replaced by the manager's loaded playlist or, when the
   * service already holds an equivalent list, by the service's own instance so that both sides
   * share the current index and order.
   */
  private Playlist _playlist;
  
  private CacheSession _cacheRequest;
  
  private SeekBar _seekbar;
  
  private TextView _currentTimeTextView;
  
  private TextView _totalTimeTextView;
  
  /**
   * The cached title view is reset to null by playTrack and onStop; bindPlayerUi treats a null
   * view as a reason to take the title from the service again.
   */
  private TextView _titleTextView;
  
  private ImageButton _playButton;
  
  private ImageButton _pauseButton;
  
  /**
   * The value -1 means unset. onCreate fills it from AppInfo.getAppNameResId, and the share
   * actions pass it to AppInfo.getAppName when no track text is available.
   */
  int _accentColor = -1;
  
  /**
   * Sound request waiting for a permission answer, with its row in _pendingTrackIndex; -1 in both
   * means none. Every path that finishes or abandons a request resets both to -1.
   */
  private int _pendingRequestCode = -1;
  
  private int _pendingTrackIndex = -1;
  
  private PlayerType _playerType = PlayerType.STREAM;
  
  /**
   * One toast reused by showToast, so a new message replaces the text of the shown toast instead
   * of queueing another.
   */
  private Toast _toast = null;
  
  /**
   * Both colours start as the same translucent white until applyToolbarColors derives them from
   * the theme or the swatch accent.
   */
  private int _activeColor = 0xdfffffff;
  
  private int _inactiveColor = 0xdfffffff;
  
  /**
   * Together with _serviceBinding it keeps onStart and playTrack from binding twice; onStop
   * unbinds when either flag is set and clears both.
   */
  private boolean _serviceBound = false;
  
  private boolean _serviceBinding = false;
  
  /**
   * Feature switches for the row menu and options menu; with the values here the three sound items
   * are offered and both share entries are hidden or removed.
   */
  private boolean _allowRingtone = true;
  
  private boolean _allowNotificationSound = true;
  
  private boolean _allowAlarmSound = true;
  
  private boolean _allowShareSong = false;
  
  private boolean _allowShareMenu = false;
  
  /**
   * Current phase of the blinking time text; each blink tick shows or hides the view according to
   * it and then flips it.
   */
  private boolean _showStatusText = false;
  
  /**
   * Created on the thread that builds the activity; the fetch callbacks post through it so dialog
   * and field updates run there.
   */
  private final Handler _handler = new Handler();
  
  private int _displayRotation = -1;
  
  /**
   * Row to play on launch, read from the AutoPlayTrack extra on a fresh start only; -1 means none.
   * The first of onServiceConnected or refreshList that has both the service and the playlist
   * consumes it.
   */
  private int _autoPlayTrack = -1;
  
  /**
   * Sound request codes double as the permission request code, so onRequestPermissionsResult can
   * map the answer back to the sound type. REQUEST_WRITE_SETTINGS is the activity result code of
   * the system write settings screen.
   */
  private static final int REQUEST_SET_RINGTONE = 1;
  
  private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
  
  private static final int REQUEST_SET_ALARM_SOUND = 3;
  
  private static final int REQUEST_WRITE_SETTINGS = 50;
  
  /**
   * These two keys live in the named preferences returned by getPrefs and hold enum names read
   * back with valueOf.
   */
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
  
  /**
   * These three keys live in the activity's own getPreferences file, written by savePreferences;
   * only the list index is read back here, by refreshList.
   */
  private static final String PREF_LIST_INDEX = "listIndex";
  
  private static final String PREF_CURRENT_TRACK = "currentTrack";
  
  private static final String PREF_PLAYER_STATE = "playerState";
  
  /**
   * Row menu items carry the action as their group id and the row position as their item id;
   * onContextItemSelected switches on the group and reads the position from the item id.
   */
  private static final int CONTEXT_MENU_FILE_INFO = 6;
  
  private static final int CONTEXT_MENU_SHARE = 4;
  
  private static final int CONTEXT_MENU_SET_AS_ALARM_SOUND = 3;
  
  private static final int CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND = 2;
  
  private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
  
  private static final int CONTEXT_MENU_CACHE_FOR_OFFLINE_PLAY = 11;
  
  private static final int CONTEXT_MENU_DOWNLOAD_FOR_OFFLINE_PLAY = 12;
  
  private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 13;
  
  private static final int CONTEXT_MENU_START_NOW = 14;
  
  private static final int CONTEXT_MENU_PLAY_NOW = 15;
  
  private static final int CONTEXT_MENU_PAUSE = 16;
  
  private static final int CONTEXT_MENU_STOP = 17;
  
  private static final int CONTEXT_MENU_STOP_AND_REWIND = 18;
  
  private static final int CONTEXT_MENU_REMOVE_FROM_DISK = 19;
  
  /**
   * Ids for the legacy showDialog API: the track info dialog and the progress dialog shown while
   * its data is fetched.
   */
  static final int DIALOG_TRACK_INFO = 2;
  
  static final int DIALOG_GETTING_TRACK_INFO = 3;
  
  /**
   * Keys of the saved instance state written in onSaveInstanceState and read back in onCreate.
   */
  private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  
  private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  
  private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  
  private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  
  private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  
  private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  
  private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  
  private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
  
  private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  
  private static final String STATE_LAST_HTML = "LastBad7Html";
  
  private static final String STATE_LOADING_IN_PROGRESS = "StartProgressWhenActionReady";
  
  private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  
  private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  
  private static final String STATE_LAST_STATUS_TEXT = "StatusText";
  
  /**
   * Intent extra with the row to play when the activity is launched; read with a default of -1.
   */
  private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
  
  /**
   * Connection to the player service. On connect it publishes the service, refreshes the bar,
   * reconciles the two playlists and runs any pending autoplay; disconnect only clears the bound
   * flag.
   */
  private ServiceConnection _playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder is a ServiceBinder whose reference yields the service; the null checks below
      // cover a reference that returns null.
      _audioService = (AudioService)((ServiceBinder)binder).reference.get();
      _serviceBound = true;
      bindPlayerUi();
      // If the service is paused on this playlist, the time text starts blinking right away
      // instead of waiting for the next state broadcast.
      if (_audioService != null && isPlayingCurrentPlaylist()
              && _audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (_blinkTimer != null) {
          _blinkTimer.start();
        }
      }
      if (_playlist != null && _audioService != null) {
        Playlist playlist = _audioService.getPlaylist();
        if (playlist != null && playlist.size() != 0) {
          // When the service already holds an equivalent playlist, the activity adopts the
          // service's instance and rebinds the adapter, so row highlighting and the service's
          // current index read from the same object.
          if (_playlist.isSameAs(playlist)) {
            _playlist = playlist;
            _audioService.resumePosition = 0;
            _audioService.setContinuePlayback(false);
            PlaylistAdapter adapter = (PlaylistAdapter)_recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlist);
            }
          }
        } else {
          // A service with no playlist, or an empty one, is handed the activity's list; resume
          // position and continue playback are reset the same way as in the other branch.
          _audioService.setPlaylist(_playlist);
          _audioService.resumePosition = 0;
          _audioService.setContinuePlayback(false);
        }
        // An explicit launch row wins over the pending request for track 0; both are cleared
        // afterwards so autoplay happens at most once.
        if (_autoPlayTrack >= 0) {
          playTrack(_autoPlayTrack);
          _autoPlayTrack = -1;
          _autoPlayPending = false;
        } else if (_autoPlayPending) {
          playTrack(0);
          _autoPlayPending = false;
        }
      }
      // Indicators are redrawn from the stored preferences, not from the service, so they match
      // what the menus will show.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      _serviceBound = false;
    }
  };
  
  /**
   * Connection to the cache service; it selects one cache file and then merges the activity's own
   * cache file, in that order, as soon as the service is available.
   */
  private ServiceConnection _cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      _audioCacheService = (AudioCacheService)((ServiceBinder)binder).reference.get();
      _cacheBound = true;
      _audioCacheService.selectFile("audio_cache.dat");
      _audioCacheService.mergeCache("Audio515926_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Losing the cache service also drops _cacheRequest, and the bound flag is cleared so
      // onStart binds again.
      _cacheBound = false;
      _cacheRequest = null;
    }
  };
  
  /**
   * Blinks the current time while paused: with _showStatusText false a tick hides the text and
   * sets the flag, the next tick shows it and clears it, and so on. stopBlinking stops the timer
   * and leaves the text visible.
   */
  private BlinkTimer _blinkTimer = new BlinkTimer(
      new Runnable() {
          @Override
          public void run() {
            if (_currentTimeTextView != null) {
              _currentTimeTextView.setVisibility(_showStatusText ? View.VISIBLE : View.INVISIBLE);
              _showStatusText = !_showStatusText;
            }
          }
      }
    );
  
  /**
   * Refreshes the seek bar and time text once per second. It reschedules itself only while the
   * service reports playing, so it stops by itself on pause or stop, and after onStop nulls
   * _seekbar it neither updates nor reschedules.
   */
  private Runnable _progressRunnable = new Runnable() {
    public void run() {
      if (_audioService == null)
        return;
      if (_seekbar != null) {
        int pos = _audioService.getPosition();
        // A position of -1 means the player has none; the bar receives -1, which ProgressBar
        // clamps to its minimum, and the text shows 0:00.
        if (pos != -1) {
          _seekbar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        } else {
          _seekbar.setProgress(pos);
          setCurrentTimeText("0:00");
        }
        if (_audioService.isPlaying()) {
          _seekbar.postDelayed(_progressRunnable, 1000);
        }
      }
    }
  };
  
  /**
   * Builds "title (artist, album, year) uri", leaving out empty parts and their commas. Example:
   * title "Song", no artist, album "Live", year "2001" and an item with a URL give "Song (Live,
   * 2001) " followed by the uri. With no title only the uri is used; with neither, the text is
   * empty. A non-empty text goes through the listening_to format string; an empty one stays empty.
   */
  private String buildShareText(AudioItem item) {
    String shareText = "";
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        shareText = item.title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          shareText = shareText + " (";
          if (hasArtist) {
            shareText = shareText + artist;
            if (hasAlbum) {
              shareText = shareText + ", " + album;
            }
            if (hasYear) {
              shareText = shareText + ", " + year;
            }
          } else if (hasAlbum) {
            shareText = shareText + album;
            if (hasYear) {
              shareText = shareText + ", " + year;
            }
          } else if (hasYear) {
            shareText = shareText + year;
          }
          shareText = shareText + ")";
        }
        // Only titled items check hasWebUrl; in the untitled branch below any non-empty url is
        // used as the whole text.
        if (item.hasWebUrl()) {
          if (shareText.length() > 0) {
            shareText = shareText + " ";
          }
          shareText = shareText + item.url;
        }
      } else {
        if (item.url != null && item.url.length() > 0) {
          shareText = item.url;
        }
      }
    }
    // An empty result is returned as is, so callers can detect it and substitute the app name
    // instead of filling the template with nothing.
    return shareText.length() > 0 ?
            getString(com.mivorio.dev821064.app954568.R.string.listening_to, shareText) : "";
  }
  
  /**
   * Stores the sound type and row first because a permission request answers later, in
   * onRequestPermissionsResult, which reads the row back from _pendingTrackIndex. The sound type
   * also serves as the request code.
   */
  private void checkPermissionAndSetSound(int soundType, int trackIndex) {
    _pendingRequestCode = soundType;
    _pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, 
                  Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale is due, a confirm dialog comes first; OK requests the
      // permission with the stored code, while Cancel or dismissing the dialog clears both pending
      // values.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
                      Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(com.mivorio.dev821064.app954568.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio515926.this, 
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    _pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                _pendingRequestCode = -1;
                _pendingTrackIndex = -1;
                break;
            }
          }
        }, 
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            _pendingRequestCode = -1;
            _pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, 
              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
              soundType);
      }
    } else {
      // Permission already held: the sound is set at once; a sound type outside the three request
      // codes matches no case and nothing is set.
      switch (soundType) {
      case REQUEST_SET_RINGTONE:
        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_SET_NOTIFICATION_SOUND:
        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_SET_ALARM_SOUND:
        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
      // Permission has already been granted
      _pendingRequestCode = -1;
      _pendingTrackIndex = -1;
    }
  }
  
  /**
   * Starts the playlist manager to load the saved JSON playlist, passing the maximum age in
   * milliseconds; callers pass 86400000 (24 hours) or 0. The outcome arrives as a PLAYLIST_LOADED
   * or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(final long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515926.PlaylistManager.action.LOAD", null,
        this, Audio515926_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515926_playlist.json");
    intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Clears the task and pending item, then posts the dialog work through the handler, so the
   * progress dialog is removed and the info dialog shown on the handler's thread whatever thread
   * delivered the result.
   */
  private void onMetadataLoaded(final AudioItem item, final TrackInfo2 info) {
    _metadataTask = null;
    _pendingTrackItem = null;
    if (_handler != null) {
      _handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          // Server data is used only for a non-null result that is not the TrackInfo2.empty()
          // value, compared by reference.
          if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty stream song title is placed under the item title after a blank line, for
            // example "Radio" plus two newlines plus "Song"; otherwise the item title stands
            // alone.
            _trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + newline + newline + info.getSongTitle() : item.title;
            _trackInfoShoutcast = getString(info.online != 0
                      ? com.mivorio.dev821064.app954568.R.string.metadata_status_online
                      : com.mivorio.dev821064.app954568.R.string.metadata_status_offline) + newline + 
                    getString(com.mivorio.dev821064.app954568.R.string.metadata_current_listeners, 
                        info.currentListeners, info.uniqueListeners) + newline +
                    getString(com.mivorio.dev821064.app954568.R.string.metadata_peak_listeners, info.peakListeners) + newline +
                    getString(com.mivorio.dev821064.app954568.R.string.metadata_max_listeners, info.maxListeners) + newline +
                    getString(com.mivorio.dev821064.app954568.R.string.metadata_bitrate, info.bitrate);
          } else {
            _trackInfoTitle = item.title;
            _trackInfoShoutcast = "";
          }
          // Live stream info never shows artist, album or year, so those are cleared and only
          // title, server block and description remain.
          _trackInfoArtist = "";
          _trackInfoAlbum = "";
          _trackInfoYear = "";
          _trackInfoDescription = item.description;
          _trackInfoScrollY = 0;
          _showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          // A failed or empty live stream fetch records the url, so asking again for the same
          // stream shows the item's own fields without another network request.
          if ((info == null || info == TrackInfo2.empty()) && differsFromLastHtml(item.url)) {
            _lastBadHtml = item.url;
          }
        }
      });
    }
  }
  
  /**
   * SEQUENTIAL and any unknown mode show the plain shuffle icon in the inactive colour; SHUFFLE
   * keeps the current drawable and only switches the SRC_IN tint to the active colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton imageView = (ImageButton)findViewById(com.mivorio.dev821064.app954568.R.id.indicator_shuffle);
    if (imageView != null) {
      int color = 0;
      switch (mode) {
        case SEQUENTIAL:
          imageView.setImageDrawable(
              getResources().getDrawable(com.mivorio.dev821064.app954568.R.drawable.ic_shuffle_black_24dp));
          color = _inactiveColor;
          break;
        case SHUFFLE:
          color = _activeColor;
          break;
        default:
            imageView.setImageDrawable(
                getResources().getDrawable(com.mivorio.dev821064.app954568.R.drawable.ic_shuffle_black_24dp));
            imageView.setColorFilter(_inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies the mode to the activity's playlist and the service's playlist, redraws the indicator,
   * persists the mode and optionally shows a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
    Playlist playlist, servicePlaylist;
    playlist = _playlist;
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    if (_audioService != null) {
      servicePlaylist = _audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // The service list is shuffled again only when sharesOrderWith reports that it does not
      // share the order already shuffled into the activity's list, or when there is no activity
      // list.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesOrderWith(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        // Stored as the enum name, which getShuffleMode reads back with valueOf; commit writes
        // synchronously before the toast appears.
        ed.putString(PREF_PLAYLIST_MODE, mode.name());
        ed.commit();
      }
    }
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }
  
  /**
   * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
   * repeat icon active; unknown modes fall back to the inactive repeat icon and return early.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView imageView = (ImageView)findViewById(com.mivorio.dev821064.app954568.R.id.indicator_repeat);
    if (imageView != null) {
      int color = 0;
      switch (mode) {
        case OFF:
          imageView.setImageDrawable(
              getResources().getDrawable(com.mivorio.dev821064.app954568.R.drawable.ic_repeat_black_24dp));
          color = _inactiveColor;
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(
            getResources().getDrawable(com.mivorio.dev821064.app954568.R.drawable.ic_repeat_one_black_24dp));
          color = _activeColor;
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(
                getResources().getDrawable(com.mivorio.dev821064.app954568.R.drawable.ic_repeat_black_24dp));
          // The SRC_IN filter applied after the switch replaces this one, so the indicator ends
          // tinted with _activeColor.
          imageView.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev821064.app954568.R.attr.colorPrimary));
            color = _activeColor;
            break;
        default:
            imageView.setImageDrawable(
                getResources().getDrawable(com.mivorio.dev821064.app954568.R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(_inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Pushes the mode to the service and the local playlist, then redraws, persists and optionally
   * toasts, the same sequence as setShuffleMode but with no reshuffling.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
    if (_audioService != null) {
      _audioService.setRepeatMode(mode);
    }
    if (_playlist != null) {
      _playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(PREF_REPEAT_MODE, mode.name());
        ed.commit();
      }
    }
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }
  
  /**
   * The same click listener serves both buttons, so callers must switch on the button id it
   * receives; back or outside taps go to the cancel listener instead.
   */
  private void showConfirmDialog(String message, 
      DialogInterface.OnClickListener listener, 
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
       .setMessage(message)
       .setPositiveButton(android.R.string.ok, listener)
       .setNegativeButton(android.R.string.cancel, listener)
       .setOnCancelListener(cancelListener)
       .create()
       .show();
  }

  /**
   * Exactly one of play or pause is visible when both views exist: pause only when enable is true
   * and the service holds this playlist, play otherwise. Passing false always shows play.
   */
  private void updatePlayPauseButtons(boolean enable) {
    boolean playing = enable && isPlayingCurrentPlaylist();
    if (_playButton == null) {
      _playButton = (ImageButton)findViewById(com.mivorio.dev821064.app954568.R.id.play);
    }
    if (_playButton != null) {
      if (playing) {
        _playButton.setVisibility(View.GONE);
      } else {
        _playButton.setVisibility(View.VISIBLE);
      }
    }
    if (_pauseButton == null) {
      _pauseButton = (ImageButton)findViewById(com.mivorio.dev821064.app954568.R.id.pause);
    }
    if (_pauseButton != null) {
      if (playing) {
        _pauseButton.setVisibility(View.VISIBLE);
      } else {
        _pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Needs the cache service to turn the stored file name into a path, so it answers false while
   * the service is not connected, as well as for a null or empty name.
   */
  private boolean isCacheFilePresent(String path) {
    return _audioCacheService != null && path != null && path.length() > 0
        && new File(_audioCacheService.getCachePath(path)).exists();
  }
  
  /**
   * A null url always yields false, so an item without a url never triggers a live stream fetch.
   */
  private boolean differsFromLastHtml(String html) {
    if (html != null && !html.equals(_lastBadHtml)) {
      return true;
    }
    return false;
  }
  
  /**
   * Remembers the request, then offers the system write settings screen for this package;
   * onActivityResult resumes the sound request from the stored values when the user comes back.
   */
  private void requestWriteSettingsPermission(int actionId, int trackIndex) {
    _pendingRequestCode = actionId;
    _pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(com.mivorio.dev821064.app954568.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev821064.app954568"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            _pendingRequestCode = -1;
            _pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        _pendingRequestCode = -1;
        _pendingTrackIndex = -1;
      }
    });
  }
  
  /**
   * Brings the service playlist in line with the given playlist and hands it to the service.
   */
  private void syncServicePlaylist(Playlist playlist) {
    if (_audioService != null && playlist != null) {
      Playlist servicePlaylist = _audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.refreshState();
        // Lists that are equal need no index work; a list that is not even isSameAs the given one
        // returns early, leaving the service's playlist untouched.
        if (!servicePlaylist.isEqualTo(_playlist)) {
          if (!servicePlaylist.isSameAs(playlist)) {
            return;
          }
          int trackIndex = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if it points at the item actually playing.
          // Otherwise the playing item is searched in the new list, first as an item and then by
          // url; for example, an item at row 3 in the old list found at row 5 in the new one makes
          // 5 the current index.
          if (trackIndex == -1 || 
                  !AudioItem.areSame(servicePlaylist.getItem(trackIndex), _audioService.getCurrentItem())) {
            AudioItem currentItem = _audioService.getCurrentItem();
            if (currentItem != null) {
              trackIndex = playlist.indexOf(currentItem);
              if (trackIndex == -1) {
                trackIndex = playlist.indexOfUrl(currentItem.url);
              }
            } else {
              trackIndex = -1;
            }
          }
          if (playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(trackIndex);
          }
        }
        // Copies the player state so the new list reports the same playing, paused or stopped
        // state as the service.
        playlist.playerState = _audioService.getPlaybackState();
      }
      _audioService.setPlaylist(playlist);
      _audioService.resumePosition = 0;
    }
  }
  
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (_toast == null) {
        _toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (_toast != null) {
        _toast.setText(message);
        _toast.show();
      }
    }
  }
  
  /**
   * With accent -1 the active colour is the contrast of the toolbar theme colour; otherwise the
   * accent itself. The inactive colour is a blend of the toolbar colour and the active one. If the
   * theme has no toolbar theme, the colours keep their previous values, initially the translucent
   * white.
   */
  private void applyToolbarColors(int accent) {
    if (accent == -1) {
      int toolbarThemeId = ThemeUtils.resolveResourceId(this, com.mivorio.dev821064.app954568.R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        _activeColor = ThemeUtils.contrastColor(ThemeUtils.getThemeColor(this, toolbarThemeId));
      }
    } else 
      _activeColor = accent;
    _inactiveColor = _activeColor;
    {
      int toolbarThemeId = ThemeUtils.resolveResourceId(this, com.mivorio.dev821064.app954568.R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        _inactiveColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, toolbarThemeId), _activeColor);
      }
    }
    ImageView imageView = (ImageView)findViewById(com.mivorio.dev821064.app954568.R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(_activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(com.mivorio.dev821064.app954568.R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(_activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView text = (TextView)findViewById(com.mivorio.dev821064.app954568.R.id.track_title);
    if (text != null) {
      text.setTextColor(_activeColor);
    }
    text = (TextView)findViewById(com.mivorio.dev821064.app954568.R.id.time_current);
    if (text != null) {
      text.setTextColor(_activeColor);
    }
    imageView = (ImageView)findViewById(com.mivorio.dev821064.app954568.R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(_activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(com.mivorio.dev821064.app954568.R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(_activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(com.mivorio.dev821064.app954568.R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(_inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(com.mivorio.dev821064.app954568.R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(_inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    text = (TextView)findViewById(com.mivorio.dev821064.app954568.R.id.time_total);
    if (text != null) {
      text.setTextColor(_activeColor);
    }
  }
  
  /**
   * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
   * telephony when setting a ringtone. Each failure shows a long toast and stops. Otherwise
   * SetRingtoneService does the work and answers by broadcast.
   */
  private void setAsSound(int index, int type) {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(this, 
          getString(com.mivorio.dev821064.app954568.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    Playlist playlist = _playlist;
    if (playlist != null) {
      if (playlist.isValidIndex(index)) {
        item = playlist.getItem(index);
      }
      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(this, 
              getString(com.mivorio.dev821064.app954568.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          return;
        }
        boolean telephony = hasTelephony();
        if (!telephony && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, com.mivorio.dev821064.app954568.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      } else {
        Toast.makeText(this, 
            com.mivorio.dev821064.app954568.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, 
          com.mivorio.dev821064.app954568.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }
  
  private void setTotalTimeText(String text) {
    if (_totalTimeTextView == null) {
      _totalTimeTextView = (TextView)findViewById(com.mivorio.dev821064.app954568.R.id.time_total);
    }
    if (_totalTimeTextView != null) {
      _totalTimeTextView.setText(text);
    }
  }
  
  /**
   * Marks the row current, takes the item from the adapter, and does nothing further when the
   * adapter, the item or the service is missing. With a service it hands over the playlist and
   * starts the play action for that row.
   */
  private void playTrack(int index) {
    if (_playlist != null) {
      _playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)_recyclerView.getAdapter();
    AudioItem item = adapter != null ? 
        (AudioItem)adapter.getItem(index) : null;
    if (item != null && _audioService != null) {
      _audioService.setPlaylist(_playlist);
      _audioService.resumePosition = 0;
      _audioService.setContinuePlayback(false);
      Intent intent = new Intent(_audioService.getPlayAction(), null, this, _audioService.getClass());
      intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", index);
      startService(intent);
      // Forgetting the cached title view makes the next bindPlayerUi take the title from the
      // service for the new track.
      _titleTextView = null;
      // When not yet bound, it binds with the same intent and returns; the UI refresh then happens
      // in onServiceConnected.
      if (!_serviceBound) {
        _serviceBinding = true;
        bindService(intent, _playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      bindPlayerUi();
    }
  }
  
  private void setCurrentTimeText(String text) {
    if (_currentTimeTextView == null) {
      _currentTimeTextView = (TextView)findViewById(com.mivorio.dev821064.app954568.R.id.time_current);
    }
    if (_currentTimeTextView != null) {
      _currentTimeTextView.setText(text);
    }
  }
  
  /**
   * Returns "audio_event": the fixed word lowercased plus the suffix.
   */
  private static String getAnalyticsEvent() {
    return "Audio".toLowerCase() + "_event";
  }
  
  private String getSoundTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(com.mivorio.dev821064.app954568.R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(com.mivorio.dev821064.app954568.R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(com.mivorio.dev821064.app954568.R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }
  
  /**
   * The text is recorded in _statusText before the view lookup, so it is saved and compared even
   * when the title view is missing.
   */
  private void setTitleText(String text) {
    _statusText = text;
    if (_titleTextView == null) {
      _titleTextView = (TextView)findViewById(com.mivorio.dev821064.app954568.R.id.track_title);
    }
    if (_titleTextView != null) {
      _titleTextView.setText(text);
    }
  }
  
  /**
   * Builds a playlist template carrying the current shuffle and repeat modes and hands it to the
   * manager through the static setLoadedPlaylist before starting the expand action. The intent
   * passes the resource arrays of files, titles, descriptions and types and asks for a save
   * afterwards.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515926.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio515926_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.prefix = "Audio515926/playlist_954568_821064_515926";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio515926_PlaylistManager.setLoadedPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID",
        com.mivorio.dev821064.app954568.R.array.Audio515926_track_files);
    intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID",
        com.mivorio.dev821064.app954568.R.array.Audio515926_track_titles);
    intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        com.mivorio.dev821064.app954568.R.array.Audio515926_track_descriptions);
    intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        com.mivorio.dev821064.app954568.R.array.Audio515926_track_types);
    intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515926_playlist.json");
    intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Progress stays visible until a PLAYLIST_EXPANDED broadcast, or an error with status
    // ERROR_EXPANDING, hides it.
    showRefreshItem();
  }
  
  /**
   * Set the adapter to the current playlist.
   */
  private void refreshList() {
    if (_recyclerView == null) {
      return;
    }
    // The adapter is created once; later calls only swap its playlist, which keeps the
    // RecyclerView's adapter instance stable.
    if (_recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, _playlist, 
              com.mivorio.dev821064.app954568.R.layout.audio_list_row_audio515926);
      _recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)_recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(_playlist);
      }
    }
    // Restores the scroll position written by savePreferences, starting at row 0 when nothing is
    // stored.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
      if (_layoutManager != null) {
        _layoutManager.scrollToPosition(listIndex);
      }
    }
    if (_playlist != null && _audioService != null) {
      // Autoplay starts only when the service is stopped, or paused on a different playlist; the
      // request is consumed even when playback is not started.
      if (_autoPlayTrack >= 0) {
        boolean sameAsService = _playlist.isSameAs(_audioService.getPlaylist());
        if (_audioService.isStopped() || (_audioService.isPaused() && !sameAsService)) {
          playTrack(_autoPlayTrack);
        }
        _autoPlayTrack = -1;
      } else if (_autoPlayPending) {
        boolean sameAsService = _playlist.isSameAs(_audioService.getPlaylist());
        if (_audioService.isStopped() || (_audioService.isPaused() && !sameAsService)) {
          playTrack(0);
        }
      } else {
        // With no autoplay request there is nothing to clear, so the method returns before
        // resetting _autoPlayPending.
        return;
      }
      _autoPlayPending = false;
    }
  }
  
  /**
   * Uses a named preferences file rather than getPreferences, whose file name follows the activity
   * class.
   */
  private SharedPreferences getPrefs() {
    String name = "com.mivorio.dev821064.app954568.AudioActivity";
    return getSharedPreferences(name, MODE_PRIVATE);
  }
  
  /**
   * A stored name that is not a RepeatMode makes valueOf throw IllegalArgumentException. The
   * playlist, service and OFF fallbacks are reached only when getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String key = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(key);
    }
    if (mode == null) {
      if (_playlist != null) {
        return _playlist.repeatMode;
      }
      if (_audioService != null) {
        return _audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }
  
  /**
   * Same lookup as getRepeatMode with SEQUENTIAL as the default and the last fallback.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String key = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(key);
    }
    if (mode == null) {
      if (_playlist != null) {
        return _playlist.shuffleMode;
      }
      if (_audioService != null) {
        return _audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }
  
  /**
   * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
   * player state and current index. Nothing is written before the layout manager exists.
   */
  private void savePreferences() {
    if (_layoutManager != null) {
      int listIndex = _layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          ed.putInt(PREF_LIST_INDEX, listIndex);
          if (_playlist != null) {
            ed.putString(PREF_PLAYER_STATE, _playlist.playerState.name());
            ed.putInt(PREF_CURRENT_TRACK, _playlist.getCurrentIndex());
          }
          ed.commit();
        }
      }
    }
  }
  
  /**
   * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
   * paused or stopped.
   */
  private boolean isPlayingCurrentPlaylist() {
    return _audioService != null && _playlist != null && _playlist.isSameAs(_audioService.getPlaylist());
  }
  
  /**
   * The write settings permission exists only from Android M; older versions are treated as
   * allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * A missing telephony manager counts as telephony; only PHONE_TYPE_NONE makes the answer false,
   * which hides the ringtone menu item and blocks setting a ringtone.
   */
  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (manager == null) {
      return true;
    }
    if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      return false;
    }
    return true;
  }
  
  /**
   * If the refresh item does not exist yet, the request is remembered in the flag and replayed by
   * onCreateOptionsMenu; otherwise the action view is expanded at once.
   */
  private void showRefreshItem() {
    _startProgressWhenActionReady = _refresh == null;
    if (!_startProgressWhenActionReady) {
      MenuItemCompat.expandActionView(_refresh);
    }
  }
  
  private void hideRefreshItem() {
    if (_refresh != null) {
      MenuItemCompat.collapseActionView(_refresh);
    }
    _startProgressWhenActionReady = false;
  }
  
  /**
   * Syncs the whole bar with the service. When the service holds this playlist the bar is enabled
   * and filled from the player; otherwise everything resets to the no-track state and rows are
   * repainted. The seek bar is looked up again on each call because onStop drops it.
   */
  private void bindPlayerUi() {
    _seekbar = (SeekBar)findViewById(com.mivorio.dev821064.app954568.R.id.seekbar);
    if (_seekbar != null) {
      if (_audioService != null && isPlayingCurrentPlaylist()) {
        _seekbar.setEnabled(true);
        if (_audioService.isPrepared()) {
          _seekbar.setMax(_audioService.getDuration());
          // The service's title replaces the current one only if the title view has not been
          // looked up, there is no status text, or the status still reads no_track, so an error or
          // status message already shown is kept.
          if (_titleTextView == null || _statusText == null || 
                  _statusText.equals(getString(com.mivorio.dev821064.app954568.R.string.no_track))) {
            setTitleText(_audioService.getNowPlayingText());
          }
          int pos = _audioService.getPosition();
          if (pos != -1) {
            _seekbar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          } else {
            _seekbar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = _audioService.getDuration();
          String totalTime = null;
          if (duration != -1) {
            totalTime = TimeFormatter.format(duration);
          } else {
            totalTime = "0:00";
          }
          setTotalTimeText(totalTime);
          // The per-second updater starts only while playing; a paused player keeps a still bar.
          if (_audioService.isPlaying()) {
            _seekbar.postDelayed(_progressRunnable, 1000);
          }
        } else {
          _seekbar.setProgress(0);
        }
        _seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress,
                  boolean fromUser) {
            // Programmatic changes from the updater and broadcasts have fromUser false and are
            // ignored, so they never seek the player back; a user drag seeks only when the service
            // holds this playlist.
            if (!fromUser || _audioService == null) {
              return;
            }
            if (isPlayingCurrentPlaylist()) {
              _audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormatter.format(progress));
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
            
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            
          }
        });
        updatePlayPauseButtons(_audioService.isPlaying());
        return;
      }
      _seekbar.setEnabled(false);
      _seekbar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTitleText(getString(com.mivorio.dev821064.app954568.R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = _recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * Hands the current playlist to the manager through the static setLoadedPlaylist, then starts
   * the save action; the PLAYLIST_SAVED reply is ignored by the receiver.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515926.PlaylistManager.action.SAVE", null,
        this, Audio515926_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515926_playlist.json");
    Audio515926_PlaylistManager.setLoadedPlaylist(_playlist);
    startService(intent);
  }
  
  /**
   * Does nothing until the time text view has been looked up; afterwards it stops the timer and
   * forces the text visible, whatever phase the blink was in.
   */
  private void stopBlinking() {
    if (_blinkTimer != null && _currentTimeTextView != null) {
      _blinkTimer.stop();
      _currentTimeTextView.setVisibility(View.VISIBLE);
    }
  }
  
  @Override
  public void onPlaylistItemClick(int position) {
    // Negative positions are ignored; any other position goes to playTrack, which itself does
    // nothing when the adapter has no item there.
    if (position < 0)
      return;
    playTrack(position);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Builds the row menu with the action as group id and the row as item id. The ringtone item
   * appears only with telephony, and the share item only when _allowShareSong is set.
   */
  @Override
  public void onPlaylistItemContextMenu(ContextMenu menu, int position) {
    if (_playlist == null || !_playlist.isValidIndex(position)) {
      return;
    }
    AudioItem item = _playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(CONTEXT_MENU_FILE_INFO, position, 0, com.mivorio.dev821064.app954568.R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(com.mivorio.dev821064.app954568.R.string.audio_context_menu_title);
    }
    if (_allowRingtone) {
      boolean telephony = hasTelephony();
      if (telephony) {
        menu.add(CONTEXT_MENU_SET_AS_RINGTONE, position, 0, com.mivorio.dev821064.app954568.R.string.audio_context_menu_ringtone);
      }
    }
    if (_allowNotificationSound) {
      menu.add(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, position, 0, 
            com.mivorio.dev821064.app954568.R.string.audio_context_menu_notification_sound);
    }
    if (_allowAlarmSound) {
      menu.add(CONTEXT_MENU_SET_AS_ALARM_SOUND, position, 0, 
              com.mivorio.dev821064.app954568.R.string.audio_context_menu_alarm_sound);
    }
    if (_allowShareSong) {
      menu.add(CONTEXT_MENU_SHARE, position, 0,
              com.mivorio.dev821064.app954568.R.string.audio_context_menu_share);
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(com.mivorio.dev821064.app954568.R.string.Audio515926_activity_title);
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
    return getResources().getStringArray(com.mivorio.dev821064.app954568.R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  
  @Override
  protected boolean isParentReachable() {
    return parentHelper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  /**
   * On return from the write settings screen the sound request is retried when the permission is
   * now granted and both pending values are set; otherwise both are cleared.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (_pendingRequestCode != -1 && _pendingTrackIndex != -1) {
          checkPermissionAndSetSound(_pendingRequestCode, _pendingTrackIndex);
        }
      } else {
        _pendingRequestCode = -1;
        _pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  /**
   * Play hands the playlist to the service and starts the play action at the current row, or 0
   * without a playlist. Previous and next go to the service only when it holds this playlist;
   * otherwise they move the local current index and repaint the rows.
   */
  @Override
  public void onClick(View view) {
    if (view == null)
      return;
    switch (view.getId()) {
      case com.mivorio.dev821064.app954568.R.id.play:
        if (_audioService != null) {
          _audioService.setPlaylist(_playlist);
          _audioService.resumePosition = 0;
          Intent intent = new Intent(_audioService.getPlayAction(), null, this, _audioService.getClass());
          intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", _playlist != null ? 
              _playlist.getCurrentIndex() : 0);
          // The player type extra is always 0 here; the _playerType read in onStart is not passed
          // on.
          intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
        break;
      case com.mivorio.dev821064.app954568.R.id.pause:
        if (_audioService != null) {
          Intent intent = new Intent(_audioService.getPauseAction(), null, this, _audioService.getClass());
          startService(intent);
        }
        break;
      case com.mivorio.dev821064.app954568.R.id.stop:
        if (_audioService != null) {
          Intent intent = new Intent(_audioService.getStopAction(), null, this, _audioService.getClass());
          startService(intent);
        }
        break;
      case com.mivorio.dev821064.app954568.R.id.prev:
        // isPlayingCurrentPlaylist implies the service is non-null, so the service can be used
        // directly inside this branch.
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(_audioService.getPreviousAction(), null, this, _audioService.getClass());
          startService(intent);
        } else {
          if (_playlist != null) {
            _playlist.previous();
            RecyclerView.Adapter adapter = _recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, com.mivorio.dev821064.app954568.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case com.mivorio.dev821064.app954568.R.id.next:
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(_audioService.getNextAction(), null, this, _audioService.getClass());
          startService(intent);
        } else {
          if (_playlist != null) {
          _playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = _recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, com.mivorio.dev821064.app954568.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        }
        break;
      case com.mivorio.dev821064.app954568.R.id.indicator_shuffle:
        // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev821064.app954568.R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev821064.app954568.R.string.audio_shuffle_is_off));
        }
        break;
      case com.mivorio.dev821064.app954568.R.id.indicator_repeat:
          // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
          // toast.
          Playlist.RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev821064.app954568.R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev821064.app954568.R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev821064.app954568.R.string.repeat_is_off));
            break;
        }
          break;
  
    }
  }
  
  /**
   * The row position comes from the item id, and -1 goes to the superclass. Cases that break out
   * of the switch still return true, so the event counts as handled even when a check failed.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int listItemPosition = item.getItemId();
    if (listItemPosition == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      // Only shows the progress dialog; onPrepareDialog then starts the fetch for
      // _pendingTrackItem.
      case CONTEXT_MENU_FILE_INFO:
        if (_playlist != null) {
          AudioItem audio = _playlist.getItem(listItemPosition);
          if (audio != null) {
            _pendingTrackItem = audio;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      case CONTEXT_MENU_SET_AS_RINGTONE:
        // Each sound action needs two grants: write settings first, through the system screen, and
        // then external storage through checkPermissionAndSetSound.
        if (_allowRingtone) {
          if (canWriteSettings()) {
            checkPermissionAndSetSound(REQUEST_SET_RINGTONE, listItemPosition);
          } else {
            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, listItemPosition);
          }
          return true;
        }
        break;
      case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
        if (_allowNotificationSound) {
          if (canWriteSettings()) {
            checkPermissionAndSetSound(REQUEST_SET_NOTIFICATION_SOUND, listItemPosition);
          } else {
            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, listItemPosition);
          }
          return true;
        }
        break;
      case CONTEXT_MENU_SET_AS_ALARM_SOUND:
        if (_allowAlarmSound) {
          if (canWriteSettings()) {
            checkPermissionAndSetSound(REQUEST_SET_ALARM_SOUND, listItemPosition);
          } else {
            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, listItemPosition);
          }
          return true;
        }
        break;
      // Shares plain text built by buildShareText, falling back to "listening to" with the app
      // name when the item gives no text.
      case CONTEXT_MENU_SHARE:
        if (_allowShareSong) {
          Intent intent = null;
          if (_playlist != null) {
            AudioItem audioItem = _playlist.getItem(listItemPosition);
            if (audioItem != null) {
              String shareText = buildShareText(audioItem);
              if (shareText.length() == 0) {
                String appTitle = AppInfo.getAppName(this, _accentColor);
                shareText = getString(com.mivorio.dev821064.app954568.R.string.listening_to, appTitle);
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, 
                      com.mivorio.dev821064.app954568.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, 
                    com.mivorio.dev821064.app954568.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        break;
      // Cacheable, non-live items are downloaded with autoplay: the PendingIntent starts
      // AudioService at this row with playlist id, manager prefix, title and a PendingIntent that
      // reloads the playlist. Each PendingIntent gets its own request code from
      // IdGenerator.next(), so intents for the same service do not replace one another.
      case CONTEXT_MENU_CACHE_FOR_OFFLINE_PLAY:
        if (_playlist != null) {
          AudioItem audio = _playlist.getItem(listItemPosition);
          if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
            int intentRequestCode = IdGenerator.next();
            Playlist playlist = _playlist;
            String title = audio.title;
            Intent playIntent = new Intent("com.mivorio.dev821064.app954568.audio.action.PLAY", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", listItemPosition);
            playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio515926_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev821064.app954568.extra.TITLE", title);
            }
            Intent loadIntent = Audio515926_PlaylistManager.createLoadIntent(this, "Audio515926_playlist.json");
            playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent autoPlayIntent = PendingIntent.getService(this, intentRequestCode, playIntent, 0);
            if (autoPlayIntent == null) {
              Toast.makeText(this,
                      com.mivorio.dev821064.app954568.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service receives the download call directly; otherwise the same url,
            // autoplay flag and PendingIntent travel in a DOWNLOAD intent.
            if (_audioCacheService != null) {
              _audioCacheService.download(audio.url, false, true, autoPlayIntent);
            } else {
              // Start a queued download using service that's not bound
              Intent cacheIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, 
                      getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audio.url);
              cacheIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT", autoPlayIntent);
              startService(cacheIntent);
            }
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case CONTEXT_MENU_DOWNLOAD_FOR_OFFLINE_PLAY:
        if (_playlist != null) {
          AudioItem audio = _playlist.getItem(listItemPosition);
          if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
            if (_audioCacheService != null) {
              _audioCacheService.download(audio.url);
              return true;
            }
            // Start a queued download using service that's not bound
            Intent cacheIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, 
                    getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audio.url);
            cacheIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);
            startService(cacheIntent);
            return true;
          }
        }
        break;
      case CONTEXT_MENU_REMOVE_FROM_CACHE:
        if (_playlist != null && _audioCacheService != null) {
          AudioItem audio = _playlist.getItem(listItemPosition);
          if (audio != null) {
            _audioCacheService.cancelDownload(audio.url);
            return true;
          }
        }
        break;
      // Both ids start the chosen row through playTrack, exactly like a row click.
      case CONTEXT_MENU_START_NOW:
      case CONTEXT_MENU_PLAY_NOW:
        playTrack(listItemPosition);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        break;
      // Pause and stop act only when the row is the current track of the playlist the service
      // holds; they reset resume position and continue playback before sending the action.
      case CONTEXT_MENU_PAUSE:
        if (_audioService != null && _playlist != null) {
          boolean playingThisItem = _playlist.isSameAs(_audioService.getPlaylist()) &&
                  _playlist.isCurrentIndex(listItemPosition);
          if (playingThisItem) {
            _audioService.resumePosition = 0;
            _audioService.setContinuePlayback(false);
            Intent intent = new Intent(_audioService.getPauseAction(), null, this, _audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;
      case CONTEXT_MENU_STOP: 
        if (_audioService != null && _playlist != null) {
          boolean playingThisItem = _playlist.isSameAs(_audioService.getPlaylist()) &&
              _playlist.isCurrentIndex(listItemPosition);
          if (playingThisItem) {
            _audioService.resumePosition = 0;
            _audioService.setContinuePlayback(false);
            Intent intent = new Intent(_audioService.getStopAction(), null, this, _audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;
      // For the playing row it seeks to 0 and resets the stored cache progress; for other rows it
      // only resets the stored progress, and only while the cache service is bound. Rows are
      // repainted when something changed and the adapter exists.
      case CONTEXT_MENU_STOP_AND_REWIND:
        if (_audioService != null && _playlist != null) {
          boolean audioChanged = false;
          boolean playingThisItem = _playlist.isSameAs(_audioService.getPlaylist()) &&
              _playlist.isCurrentIndex(listItemPosition);
          if (playingThisItem) {
            _audioService.resumePosition = 0;
            _audioService.setContinuePlayback(false);
            _audioService.seekTo(0);
            if (_audioCacheService != null) {
              _audioCacheService.setProgress(_playlist.getItemKey(listItemPosition), 0);
            }
            audioChanged = true;
          } else if (_audioCacheService != null) {
            _audioCacheService.setProgress(_playlist.getItemKey(listItemPosition), 0);
            audioChanged = true;
          }
          if (audioChanged) {
            RecyclerView.Adapter adapter = _recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      // Deletes the cached file through the bound service, or through a DELETE intent when the
      // service is not bound.
      case CONTEXT_MENU_REMOVE_FROM_DISK:
        if (_playlist != null) {
          AudioItem audio = _playlist.getItem(listItemPosition);
          if (audio != null) {
            if (_audioCacheService != null) {
              _audioCacheService.deleteCache(audio.url);
              return true;
            }
            Intent cacheIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DELETE", null, 
                    getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audio.url);
            startService(cacheIntent);
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(com.mivorio.dev821064.app954568.R.string.Audio515926_activity_title);
    
    // The music controls stub is inflated before the buttons are looked up; setInflatedId(-1),
    // which is View.NO_ID, leaves the inflated layout's own id in place so it can be found later.
    ViewStub mainStub = (ViewStub)findViewById(com.mivorio.dev821064.app954568.R.id.music_controls);
    if (mainStub != null) {
      mainStub.setLayoutResource(com.mivorio.dev821064.app954568.R.layout.music_controls);
      mainStub.setInflatedId(-1);
      View mainView = mainStub.inflate();
      if (mainView == null) {
        mainStub.setVisibility(View.GONE);
      }
    }
    if (_playButton == null) {
      _playButton = (ImageButton)findViewById(com.mivorio.dev821064.app954568.R.id.play);
    }
    if (_playButton != null) {
      _playButton.setOnClickListener(this);
    }
    if (_pauseButton == null) {
      _pauseButton = (ImageButton)findViewById(com.mivorio.dev821064.app954568.R.id.pause);
    }
    if (_pauseButton != null) {
      _pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton)findViewById(com.mivorio.dev821064.app954568.R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(com.mivorio.dev821064.app954568.R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(com.mivorio.dev821064.app954568.R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(com.mivorio.dev821064.app954568.R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    _recyclerView = (RecyclerView)findViewById(com.mivorio.dev821064.app954568.R.id.recycler);
    _recyclerView.setHasFixedSize(true);
    
    _layoutManager = new LinearLayoutManager(this);
    _recyclerView.setLayoutManager(_layoutManager);
    
    // Filled only while still unset, so a value present at this point is kept.
    if (_accentColor == -1) {
      _accentColor = AppInfo.getAppNameResId(this);
    }
    
    boolean trackInfoPending;
    // Restores the track info state; a saved pending item counts as a fetch in progress even if
    // the dialog flag was false.
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
      _showingTrackInfo = trackInfoPending;
      _lastBadHtml = savedInstanceState.getString(STATE_LAST_HTML);
      _pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
      if (_pendingTrackItem != null) {
        trackInfoPending = true;
      }
      _trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
      _trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
      _trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
      _trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
      _trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
      _trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
      _trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
      _statusText = savedInstanceState.getString(STATE_LAST_STATUS_TEXT);
      if (_statusText != null) {
        setTitleText(_statusText);
      }
      _startProgressWhenActionReady = savedInstanceState.getBoolean(STATE_LOADING_IN_PROGRESS);
      _needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
      _playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
    } else {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    // The autoplay extra is read only on a fresh start, so recreation does not start playback
    // again.
    if (intent != null && savedInstanceState == null) {
      _autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
    }
    _autoPlayPending = false;
    // When the manager is idle, expandable resources load the saved playlist with a 24 hour
    // maximum age, or 0 while track info is open or pending; other resources build the playlist
    // directly and show it. When the manager is busy, its pending broadcast delivers the playlist
    // instead.
    if (!Audio515926_PlaylistManager.isLoadingOrExpanding(this)) {
      _playlistExpandable = Playlist.resourcesLoaded(this, 
              com.mivorio.dev821064.app954568.R.array.Audio515926_track_types,
              com.mivorio.dev821064.app954568.R.array.Audio515926_track_files);
      if (_playlistExpandable) {
        _needRefreshAction = true;
        loadPlaylist(!_showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.prefix = "Audio515926/playlist_954568_821064_515926";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, 
                com.mivorio.dev821064.app954568.R.array.Audio515926_track_files,
                com.mivorio.dev821064.app954568.R.array.Audio515926_track_titles,
                com.mivorio.dev821064.app954568.R.array.Audio515926_track_descriptions,
                com.mivorio.dev821064.app954568.R.array.Audio515926_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        _playlist = resourceExpander.build();
        refreshList();
      }
    } else {
      // While the manager is busy, the flags are computed only on a fresh start, since recreation
      // restored them from the saved state.
      if (savedInstanceState == null) {
        _playlistExpandable = Playlist.resourcesLoaded(this,
            com.mivorio.dev821064.app954568.R.array.Audio515926_track_types,
            com.mivorio.dev821064.app954568.R.array.Audio515926_track_files);
        _needRefreshAction = _playlistExpandable;
      }
      // A running expansion shows the refresh progress again; showRefreshItem defers it until the
      // menu exists.
      if (Audio515926_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }
    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    LinearLayout adLayout = (LinearLayout)findViewById(com.mivorio.dev821064.app954568.R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
    
    WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      _displayRotation = display.getRotation();
    }
    
    // Theme-derived colours are applied now; onToolbarSwatchReady reapplies them with the swatch
    // accent.
    applyToolbarColors(-1);
  }
    
  /**
   * Creates the track info dialog around a newly inflated view and the indeterminate progress
   * dialog. Cancelling progress cancels the running task, closes an open asset descriptor, clears
   * the fetch state and removes the dialog so the next request builds a new one.
   */
  @Override
  @SuppressWarnings("deprecation")
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO:
        _trackInfoView = LayoutInflater.from(this)
          .inflate(com.mivorio.dev821064.app954568.R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
          .setTitle(com.mivorio.dev821064.app954568.R.string.audio_context_menu_track_info)
          .setView(_trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              _showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              _showingTrackInfo = false;
            }
          })
          .create();
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(com.mivorio.dev821064.app954568.R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (_metadataTask != null) {
              _metadataTask.cancel(true);
              if (_metadataFd != null) {
                try {
                  _metadataFd.close();
                } catch (IOException e) {
                  // Already closed.
                }
              }
              _metadataTask = null;
              _metadataFd = null;
              _pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return pd;
    }
    return super.onCreateDialog(id);
  }
  
  /**
   * The share item is shown as an action only when allowed and removed otherwise. The refresh item
   * is kept only when needed, and a deferred progress request is replayed now that the item
   * exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(com.mivorio.dev821064.app954568.R.menu.audio_list_options_menu, menu);
    if (_allowShareMenu) {
      MenuItem menuItem = menu.findItem(com.mivorio.dev821064.app954568.R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(com.mivorio.dev821064.app954568.R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(com.mivorio.dev821064.app954568.R.id.share);
    }
    if (_needRefreshAction) {
      _refresh = menu.findItem(com.mivorio.dev821064.app954568.R.id.refresh);
      if (_startProgressWhenActionReady) {
        showRefreshItem();
      }
    } else {
      _refresh = null;
      menu.removeItem(com.mivorio.dev821064.app954568.R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)findViewById(com.mivorio.dev821064.app954568.R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }
    
  /**
   * Cancels a running fetch and drops the service reference; unbinding is left to onStop.
   */
  @Override
  protected void onDestroy() {
    if (_metadataTask != null) {
      _metadataTask.cancel(true);
      _metadataTask = null;
    }
    _pendingTrackItem = null;
    _audioService = null;
    super.onDestroy();
  }
  
  /**
   * Repeat items need a playlist, otherwise they fall through to the superclass; shuffle items
   * work without one. The current-track item always shows the no_current_track toast.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Intent intent = null;
    switch (item.getItemId()) {
    case com.mivorio.dev821064.app954568.R.id.stop:
        if (_audioService != null) {
          Intent stopIntent = new Intent(_audioService.getStopAction(), null, this, _audioService.getClass());
          startService(stopIntent);
        }
      handled = true;
      break;
    case com.mivorio.dev821064.app954568.R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = true;
      break;
    case com.mivorio.dev821064.app954568.R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = true;
      break;
    case com.mivorio.dev821064.app954568.R.id.repeat_mode_off:
      if (_playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case com.mivorio.dev821064.app954568.R.id.repeat_mode_single:
      if (_playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case com.mivorio.dev821064.app954568.R.id.repeat_mode_all:
      if (_playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case com.mivorio.dev821064.app954568.R.id.goto_current_track:
      Toast.makeText(this, com.mivorio.dev821064.app954568.R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case com.mivorio.dev821064.app954568.R.id.refresh:
      // Saves the scroll position before expanding, so refreshList can restore it when the
      // expanded list arrives.
      savePreferences();
      expandPlaylist();
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case com.mivorio.dev821064.app954568.R.id.share:
      String shareText = "";
    // Share text prefers the prepared service's now-playing text plus a web url, then the current
    // playlist item, then the app name.
    if (_audioService != null && _audioService.isPrepared()) {
      String text = _audioService.getNowPlayingText();
      if (text != null && text.length() > 0 && 
          !(text.equals(getString(com.mivorio.dev821064.app954568.R.string.no_track)))) {
        shareText = getString(com.mivorio.dev821064.app954568.R.string.listening_to, text);
      }
      AudioItem audio = _audioService.getCurrentItem();
      if (audio != null && audio.hasWebUrl()) {
        if (shareText.length() > 0) {
          shareText += " ";
        }
        shareText += audio.url;
      }
    } else if (_playlist != null && _playlist.getCurrentIndex() != -1) {
      shareText = buildShareText(_playlist.getCurrentItem());
    }
    if (shareText.length() == 0) {
      String appTitle = AppInfo.getAppName(this, _accentColor);
      shareText = getString(com.mivorio.dev821064.app954568.R.string.listening_to, appTitle);
    }
      intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(intent);
      handled = true;
      break;
    default:
      break;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
      if (handled) {
        return true;
      }
    } else {
      return true;
    }
    return false;
  }
  
  /**
   * Saving on every pause keeps the list position and current track on disk before the activity
   * can be killed.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePreferences();
    _retainedForConfigChange = false;
  }
  
  /**
   * Fills each field of the track info dialog, hiding the heading, divider and text of empty
   * fields. The description scroll is restored in a posted runnable so it runs after layout.
   */
  @Override
  @SuppressWarnings("deprecation")
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        if (_showingTrackInfo && _trackInfoView != null) {
          TextView titleText = (TextView)_trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.title_text);
          if (titleText != null) {
            titleText.setText(_trackInfoTitle != null && _trackInfoTitle.length() > 0 ? _trackInfoTitle
                : getString(com.mivorio.dev821064.app954568.R.string.track_has_no_title));
          }
          View artistHeading = _trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.artist_heading);
          View artistLine = _trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.artist_line);
          TextView artistText = (TextView)_trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.artist_text);
          if (_trackInfoArtist != null && _trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(_trackInfoArtist);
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
          View albumHeading = _trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.album_heading);
          View albumLine = _trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.album_line);
          TextView albumText = (TextView)_trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.album_text);
          if (_trackInfoAlbum != null && _trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(_trackInfoAlbum);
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
          View yearHeading = _trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.year_heading);
          View yearLine = _trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.year_line);
          TextView yearText = (TextView)_trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.year_text);
          if (_trackInfoYear != null && _trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(_trackInfoYear);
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
          View shoutcastHeading = _trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.shoutcast_heading);
          View shoutcastLine = _trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.shoutcast_line);
          TextView shoutcastText = (TextView)_trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.shoutcast_text);
          if (_trackInfoShoutcast != null && _trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(_trackInfoShoutcast);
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
          View descriptionHeading = _trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.description_heading);
          View descriptionLine = _trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.description_line);
          TextView descriptionText = (TextView)_trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.description_text);
          if (_trackInfoDescription != null && _trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(_trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // Restore the saved scroll position of the text
              final ScrollView scrollView = (ScrollView)_trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, _trackInfoScrollY);
                  }
                });
              }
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
        }
        break;
      // A live stream url that differs from the last failed one is fetched with
      // TrackInfoFetchTask; a repeat of a failed url shows the item's fields at once. Other items
      // read tags from an asset or from the stream.
      case DIALOG_GETTING_TRACK_INFO:
        final AudioItem item = _pendingTrackItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (differsFromLastHtml(item.url)) {
              _pendingTrackItem = item;
              TrackInfoFetchTask task = new TrackInfoFetchTask(new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfoReady(final TrackInfo2 info) {
                  onMetadataLoaded(item, info);
                }
                
                // A failed fetch shows the item's own fields.
                @Override
                public void onTrackInfoFailed() {
                  onMetadataLoaded(item, TrackInfo2.empty());
                }
              });
              _metadataTask = task;
              task.execute(new String[] { item.url });
              return;
            }
            onMetadataLoaded(item, TrackInfo2.empty());
            return;
          }
          _pendingTrackItem = item;
          TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfoReady(final TrackInfo2 info) {
              if (_handler != null) {
                _handler.post(
                    new Runnable() {
                      public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        // Tag data is used only when it has a non-empty song title; otherwise the
                        // item's own title, artist, album and year are shown.
                        if (info != null && info.getSongTitle().length() > 0) {
                          _trackInfoTitle = info.title;
                          _trackInfoArtist = info.artist;
                          _trackInfoAlbum = info.album;
                          _trackInfoYear = info.year;
                          _trackInfoDescription = item.description;
                        } else {
                          _trackInfoTitle = item.title;
                          _trackInfoArtist = item.artist;
                          _trackInfoAlbum = item.album;
                          _trackInfoYear = item.year;
                          _trackInfoDescription = item.description;
                        }
                        _trackInfoShoutcast = "";
                        _trackInfoScrollY = 0;
                        _showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                      }
                    }
                  );
              }
            }
            
            // A failed read shows the item's own fields.
            @Override
            public void onTrackInfoFailed() {
              onTrackInfoReady(null);
            }
          };
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            _metadataTask = task;
            try {
              String uri = item.url;
              // Assets are opened under the playlist folder: folder "f" and uri "t.mp3" open
              // "f/t.mp3". A null or empty folder, or a null _playlist, opens the uri as it is.
              String folder = _playlist != null ? _playlist.audioFolder : null;
              String filename = folder != null && !"".equals(folder) ?
                      folder + "/" + uri : uri;
              _metadataFd = getAssets().openFd(filename);
              task.execute(new AssetFileDescriptor[] { _metadataFd });
              return;
            } catch (IOException e) {
              e.printStackTrace();
              _metadataTask = null;
              _pendingTrackItem = null;
              if (_handler != null) {
                _handler.post(
                    new Runnable() {
                        public void run() {
                          removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                     }
                  );
              }
              return;
            }
          }
          StreamInfoTask task = new StreamInfoTask(callback);
          _metadataTask = task;
          task.execute(new String[] { item.url });
          return;
        }
        // Without a pending item the progress dialog is removed immediately.
        if (_handler != null) {
          _handler.post(
              new Runnable() {
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            );
        }
        break;
    }
  }
  
  /**
   * Checks the submenu items matching the stored shuffle and repeat modes before the menu is
   * shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenu = menu.findItem(com.mivorio.dev821064.app954568.R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu subMenu = shuffleMenu.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        MenuItem item = subMenu.findItem(
          mode == Playlist.ShuffleMode.SEQUENTIAL ? com.mivorio.dev821064.app954568.R.id.shuffle_mode_off : com.mivorio.dev821064.app954568.R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(com.mivorio.dev821064.app954568.R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu subMenu = repeatMenu.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int id = com.mivorio.dev821064.app954568.R.id.repeat_mode_off;
        switch (mode) {
        case ALL_TRACKS:
          id = com.mivorio.dev821064.app954568.R.id.repeat_mode_all;
          break;
        case ONE_TRACK:
          id = com.mivorio.dev821064.app954568.R.id.repeat_mode_single;
          break;
        default:
          break;
        }
        MenuItem item = subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * The request code is the sound type, so a grant sets that sound for the stored row. Both
   * pending values are cleared in every case, including denial and foreign codes.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, 
                                         String permissions[], 
                                         int[] grantResults) {
    switch (requestCode) {
    case REQUEST_SET_RINGTONE: {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(_pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    }
    case REQUEST_SET_NOTIFICATION_SOUND:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(_pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case REQUEST_SET_ALARM_SOUND:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(_pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    _pendingRequestCode = -1;
    _pendingTrackIndex = -1;
  }
  
  /**
   * Only expandable playlists are refreshed on restart: EXPANDED status expands again, while SAVED
   * reloads with a 24 hour maximum age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (_playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio515926_PlaylistManager.getStatus(this);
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
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    _retainedForConfigChange = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Writes the pending item only when one exists, and reads the scroll position only while the
   * info dialog is visible, so an earlier value may be saved otherwise.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (_pendingTrackItem != null) {
      outState.putParcelable(STATE_GETTING_TRACK_INFO, _pendingTrackItem);
    }
    outState.putString(STATE_LAST_HTML, _lastBadHtml);
    outState.putBoolean(STATE_SHOWING_TRACK_INFO, _showingTrackInfo);
    if (_showingTrackInfo && _trackInfoView != null) {
      // Save scroll pos of text
      View scrollview = _trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.scrollview);
      if (scrollview != null) {
        _trackInfoScrollY = scrollview.getScrollY();
        outState.putInt(STATE_TRACK_INFO_SCROLLY, _trackInfoScrollY);
      }
    }
    outState.putString(STATE_TRACK_INFO_TITLE, _trackInfoTitle);
    outState.putString(STATE_TRACK_INFO_ALBUM, _trackInfoAlbum);
    outState.putString(STATE_TRACK_INFO_ARTIST, _trackInfoArtist);
    outState.putString(STATE_TRACK_INFO_YEAR, _trackInfoYear);
    outState.putString(STATE_TRACK_INFO_SHOUTCAST, _trackInfoShoutcast);
    outState.putString(STATE_TRACK_INFO_DESCRIPTION, _trackInfoDescription);
    outState.putBoolean(STATE_LOADING_IN_PROGRESS, _startProgressWhenActionReady);
    outState.putBoolean(STATE_NEED_REFRESH_ACTION, _needRefreshAction);
    outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, _playlistExpandable);
    outState.putString(STATE_LAST_STATUS_TEXT, _statusText);
  }
  
  /**
   * Binds the player with the START action unless a bind is already bound or in progress, binds
   * the cache service, registers the receivers once, and resets the bar; with no service yet it
   * shows the no-track state until onServiceConnected.
   */
  @Override
  protected void onStart() {
    super.onStart();
    _playerType = PodcastPreferences.getPlayerType(this);
    if (!_serviceBound && !_serviceBinding) {
      _serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev821064.app954568.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
      bindService(intent, _playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound alongside, so the cache actions of the row menu reach it.
    if (!_cacheBound) {
      _cacheBound = bindService(new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class),
          _cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev821064.app954568.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev821064.app954568.Audio515926.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev821064.app954568.Audio515926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev821064.app954568.Audio515926.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev821064.app954568.Audio515926.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev821064.app954568.Audio515926.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
      }
    }
    bindPlayerUi();
  }
  
  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. It then
   * cancels the sync task, unbinds both services, unregisters the receivers, stops blinking, drops
   * the cached title and seek bar views and hides refresh progress.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (_playlistExpandable && !Audio515926_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (_serviceBound || _serviceBinding) {
      unbindService(_playerConnection);
      _serviceBound = false;
      _serviceBinding = false;
    }
    if (_cacheBound) {
      unbindService(_cacheConnection);
      _cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    stopBlinking();
    _titleTextView = null;
    _seekbar = null;
    hideRefreshItem();
  }
  
  /**
   * A primary colour of -1 leaves the bar background alone; the accent is applied either way,
   * where -1 falls back to theme-derived colours.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    if (primaryColor != -1) {
      _primaryColor = primaryColor;
      LinearLayout view = (LinearLayout)findViewById(com.mivorio.dev821064.app954568.R.id.music_controls);
      if (view != null) {
        view.setBackgroundColor(_primaryColor);
      }
    }
    applyToolbarColors(accentColor);
  }
  
  @Override
  protected void onUserLeaveHint() {
  }
  
  @Override
  protected void setContentView() {
    setContentView(com.mivorio.dev821064.app954568.R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      } else if ("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
  
  /**
   * Applies the manager's replies. LOADED and EXPANDED adopt the new playlist with the stored
   * modes and sync the service; NOT_LOADED starts an expansion; SAVED is ignored; errors with
   * status ERROR_EXPANDING hide the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev821064.app954568.Audio515926.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before _playlist is replaced: true when the service has no playlist or one
        // equivalent to the old list, in which case the service is handed the new one.
        boolean playingSavedList = _audioService != null && 
            (_audioService.getPlaylist() == null || _audioService.getPlaylist().isSameAs(_playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio515926_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
          _playlist = newPlaylist;
          _playlist.repeatMode = repeatMode;
          _playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(_playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The freshly loaded list is saved right away and the bar rebound, and blinking resumes
          // if the service is paused on this list.
          savePlaylist();
          if (playingSavedList) {
            _audioService.setPlaylist(_playlist);
            _audioService.resumePosition = 0;
          }
          bindPlayerUi();
          if (_audioService != null && isPlayingCurrentPlaylist()
                  && _audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (_blinkTimer != null) {
              _blinkTimer.start();
            }
          }
        }
        return;
      }
      if ("com.mivorio.dev821064.app954568.Audio515926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev821064.app954568.Audio515926.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playingSavedList = _audioService != null && 
            (_audioService.getPlaylist() == null || _audioService.getPlaylist().isSameAs(_playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio515926_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
          _playlist = newPlaylist;
          _playlist.repeatMode = repeatMode;
          _playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(_playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (playingSavedList) {
            _audioService.setPlaylist(_playlist);
            _audioService.resumePosition = 0;
          }
        }
        hideRefreshItem();
        return;
      }
      if ("com.mivorio.dev821064.app954568.Audio515926.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        return;
      }
      if (!"com.mivorio.dev821064.app954568.Audio515926.PlaylistManager.broadcast.ERROR".equals(action)) {
        return;
      }
      // The status extra must be a PlaylistStatus name; valueOf throws for any other string, and a
      // missing extra is skipped.
      String playlistStatus = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS");
      if (playlistStatus != null) {
        PlaylistStatus pl = PlaylistStatus.valueOf(playlistStatus);
        switch (pl) {
          case ERROR_EXPANDING:
            hideRefreshItem();
            break;
          case ERROR_LOADING:
          case ERROR_SAVING:
          default:
            break;
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  
  /**
   * Mirrors player broadcasts into the bar, ignoring all of them while the service does not hold
   * this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingCurrentPlaylist() == false)
        return; // Not for this playlist
      if ("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.STATE");
        // The STATE extra must name a PlaybackState; valueOf throws for any other value.
        AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(state);
        switch (pbState) {
          // Preparing shows the new title, the pause button and a zeroed bar; Stopped zeroes the
          // bar, shows play and blanks the title unless it already reads no_track; Playing rebinds
          // the whole bar; Paused shows play and starts blinking.
          case Preparing:
            if (_audioService != null) {
              setTitleText(_audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (_seekbar != null) {
              _seekbar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            if (_seekbar == null) {
              _seekbar = (SeekBar)findViewById(com.mivorio.dev821064.app954568.R.id.seekbar);
            }
            if (_seekbar != null) {
              _seekbar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            if (_statusText != null 
                    && !_statusText.equals(getString(com.mivorio.dev821064.app954568.R.string.no_track))) {
              setTitleText("");
            }
            break;
          case Playing:
            bindPlayerUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
              updatePlayPauseButtons(false);
              if (_blinkTimer != null) {
                _blinkTimer.start();
              }
            break;
          default:
            break;
        }
        // Every state change repaints the rows so their playing indicators follow the service.
        RecyclerView.Adapter adapter = _recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED".equals(action)) {
        if (_seekbar != null) {
          int position = intent.getIntExtra("com.mivorio.dev821064.app954568.extra.SEEK_POSITION", 0);
          _seekbar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. A non-empty text is blanked while the service is stopped
        // and the title is not no_track, so a stopped player keeps an empty title.
        if (text == null || text.length() == 0) {
          text = getString(com.mivorio.dev821064.app954568.R.string.no_track);
        } else {
          if (_audioService != null) {
            if (_audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
              if (_statusText != null 
                      && !_statusText.equals(getString(com.mivorio.dev821064.app954568.R.string.no_track))) {
                text = "";
              }
            }
          }
        }
        setTitleText(text);
        return;
      }
      if ("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      }
      // Error messages replace the title and become the status text, which bindPlayerUi then
      // keeps.
      if ("com.mivorio.dev821064.app954568.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");
        if (message != null) {
          setTitleText(message);
        }
      }
    }
  }
  
  /**
   * Reconciles each track's cache record with the files on disk and with the player's state, on a
   * worker thread, and repaints the list if anything changed. doInBackground reads everything
   * through _parent, so _parent must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio515926 _parent;
    
    /**
     * The worker thread to sync cache
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = _parent._playlist;
      boolean madeChange = false;
      if (playlist != null && _parent._audioCacheService != null) {
        boolean isEnabled = CacheSettings.isAutoCacheEnabled();
        boolean hasCachePlayback = CacheSettings.isFetchQueuedEnabled();
        if (_parent._audioService != null) {
          boolean isPlaylistPlaying = _parent._playlist.isSameAs(_parent._audioService.getPlaylist());
          // When another playlist is playing, AudioItem.empty() takes the place of the current
          // item, so no row here counts as current.
          AudioItem currentItem = isPlaylistPlaying ?
                  _parent._audioService.getCurrentItem() : AudioItem.empty();
          int count = _parent._playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioTrack = _parent._playlist.getItem(i);
            if (audioTrack == null) {
              continue;
            }
            String trackUrl = audioTrack.url;
            boolean isCurrentTrack = audioTrack.isSameTrack(currentItem);
            // A record flagged downloaded whose file is missing, or with auto-cache disabled,
            // loses the flag; a DOWNLOADED state without the flag regains it if the file exists,
            // or else resets to NONE.
            if (_parent._audioCacheService.isTracked(trackUrl)) {
              CacheItem cacheItem = _parent._audioCacheService.getItem(trackUrl);
              if (cacheItem.downloaded) {
                if (!(isEnabled && _parent.isCacheFilePresent(cacheItem.fileName))) {
                  _parent._audioCacheService.setDownloaded(trackUrl, false);
                  madeChange = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (isEnabled && _parent.isCacheFilePresent(cacheItem.fileName)) {
                  _parent._audioCacheService.setDownloaded(trackUrl, true);
                } else {
                  // Remove all files and values
                  _parent._audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                }
                madeChange = true;
              }
              CacheItem.CacheState cacheImageStatus = cacheItem.state;
              // Queued items start downloading when fetch-queued is enabled; a PLAYING or
              // STREAMING status left on a track that is not the current one becomes STOPPED.
              if (hasCachePlayback && cacheImageStatus == CacheItem.CacheState.QUEUED) {
                if (audioTrack.isCacheable() && !audioTrack.type.isLiveStream()) {
                  _parent._audioCacheService.download(audioTrack.url);
                }
              } else if ((cacheImageStatus == CacheItem.CacheState.PLAYING || cacheImageStatus == CacheItem.CacheState.STREAMING)
                      && (!isPlaylistPlaying || !isCurrentTrack)) {
                _parent._audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                madeChange = true;
              }
            }
            // The current track's status follows the player: STREAMING or PLAYING while playing,
            // PAUSED while paused. When it is neither, the loop moves on without counting a
            // change.
            if (isPlaylistPlaying && isCurrentTrack) {
              if (_parent._audioService.isPlaying()) {
                if (_parent._audioService.isStreaming()) {
                  _parent._audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                } else {
                  _parent._audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                }
              } else {
                if (!_parent._audioService.isPaused()) {
                  continue;
                }
                _parent._audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
              }
              madeChange = true;
            }
          }
        } else {
          // Without a player service only the downloaded flags and states are reconciled; playback
          // statuses are left as they are.
          int count = _parent._playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioTrack = _parent._playlist.getItem(i);
            if (audioTrack == null) {
              continue;
            }
            String trackUrl = audioTrack.url;
            if (!_parent._audioCacheService.isTracked(trackUrl)) {
              continue;
            }
            CacheItem cacheItem = _parent._audioCacheService.getItem(trackUrl);
            if (cacheItem.downloaded) {
              if (isEnabled && _parent.isCacheFilePresent(cacheItem.fileName)) {
                continue;
              }
              _parent._audioCacheService.setDownloaded(trackUrl, false);
            } else {
              if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                continue;
              }
              if (isEnabled && _parent.isCacheFilePresent(cacheItem.fileName)) {
                _parent._audioCacheService.setDownloaded(trackUrl, true);
              } else {
                // Remove all files and values
                _parent._audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
              }
            }
            madeChange = true;
          }
        }
      }
      return new Boolean(madeChange);
    }
    
    @Override
    protected final void onCancelled() {
    }
    
    @Override
    protected final void onPostExecute(Object result) {
      Boolean madeChange = (Boolean)result;
      // A cancelled task, or one that changed nothing, leaves the list alone.
      if (!isCancelled() && madeChange && _parent._recyclerView != null) {
        RecyclerView.Adapter adapter = _parent._recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
