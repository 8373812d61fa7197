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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as the adapter's row click and row context
 * menu listener; refreshList passes this instance to PlaylistAdapter for both roles.
 */
public class Audio516049 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
   */
  static private MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

  /**
   * Assigned from the binder in onServiceConnected and set to null only in onDestroy, so code that
   * must know whether the service is playing this list uses isPlayingCurrentPlaylist rather than a
   * null check alone.
   */
  private AudioService audioService;
  /**
   * Bound cache service; when it is null the row cache actions fall back to starting
   * AudioCacheService with intents.
   */
  private AudioCacheService audioCacheService;
  private CacheSession cacheHolder;
  
  private LocalBroadcastManager localBroadcast;
  private AudioServiceReceiver serviceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * serviceBound becomes true only when the connection callback runs; serviceBinding is set as
   * soon as bindService is called and cleared only in onStop, so onStart does not bind a second
   * time while a bind is in flight.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Holds the result of bindService in onStart and is set again on connect; onStop unbinds only
   * when it is true.
   */
  private boolean cacheBound;
  /**
   * Gates for the row context menu: each of these adds its sound entry in
   * onPlaylistItemContextMenu and lets onContextItemSelected act on it, and shareAllowed does the
   * same for row sharing.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = false;
  /**
   * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
   */
  private boolean shareVisible = false;
  
  /**
   * While a permission prompt is open these hold the sound type (1 ringtone, 2 notification, 3
   * alarm) and the row position; -1 in both means nothing is pending.
   */
  private int pendingPermRequest = -1;
  private int pendingPermCode = -1;
  
  private Playlist playlist;
  /**
   * Track whose info is being fetched for the progress dialog; saved under GettingTrackInfo so a
   * recreated activity can restart the fetch.
   */
  private AudioItem pendingItem;
  private PlayerType streamType = PlayerType.STREAM;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private Toast toast = null;

  /**
   * Tint colors for the controls, replaced by applyThemeColor; active is used for play, pause,
   * skip, title and time views, inactive for the shuffle and repeat indicators when those modes
   * are off.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  /**
   * Phase of the paused-time blink; each blinker tick shows or hides the current-time text
   * according to it and then flips it.
   */
  private boolean blinkVisible = false;

  /**
   * Created while the activity is constructed, so its posts run on the main thread; the track info
   * callbacks use it to reach the dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Running track info fetch and, for asset tracks, the opened descriptor; the progress dialog's
   * cancel listener cancels the task and closes the descriptor.
   */
  TrackInfoTask metadataTask;
  AssetFileDescriptor metadataFd;
  /**
   * Content view of the track info dialog, kept so onPrepareDialog and onSaveInstanceState can
   * reach its text views and scroll position.
   */
  private View trackInfoView;
  /**
   * Text and scroll state of the track info dialog; filled by showTrackInfo, read by
   * onPrepareDialog and carried across recreation in the instance state bundle.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True while the track info dialog is open; cleared by its OK button and its cancel listener.
   */
  boolean showingTrackInfo;
  /**
   * URL of the last live stream whose info fetch produced nothing; a later info request for the
   * same URL shows the empty info at once instead of fetching again.
   */
  volatile String lastBadHtml;

  /**
   * Display rotation recorded in onCreate.
   */
  private int rotation = -1;

  /**
   * True when the track resource arrays exist, which routes the playlist through the playlist
   * manager (load, expand, save) instead of building it directly in onCreate.
   */
  private boolean playlistExpandable;
  /**
   * needRefresh keeps the refresh item in the options menu; progressPending remembers a spinner
   * request made before that menu item existed.
   */
  private boolean needRefresh;
  private boolean progressPending;
  /**
   * Set when the activity is retained for a configuration change and cleared in onPause.
   */
  private boolean configChanging;
  /**
   * Autoplay requests: autoPlayTrack is the row from the launching intent's AutoPlayTrack extra
   * (-1 for none) and autoPlayPending asks for row 0; both are consumed by onServiceConnected or
   * refreshList once a service and a playlist exist.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;
  /**
   * Last text put in the title view; compared with the no-track string to decide whether the title
   * may be overwritten or blanked.
   */
  private String statusText;
  /**
   * The refresh menu item once the menu is built, or null; the refresh spinner expands and
   * collapses its action view.
   */
  private MenuItem refreshItem;
  /**
   * Only passed as the second argument of AppInfo.getAppName when building fallback share text; -1
   * until onCreate sets it.
   */
  private int themeColor = -1;
  /**
   * Light muted toolbar color, also used as the control bar background.
   */
  private int toolbarColor;

  private static boolean ready = true;

  /**
   * Returns "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Builds the share text for one item. Example: title "Song", no artist, album "Best", year
   * "1999" gives "Song (Best, 1999)". A remote item then gets its uri appended after a space. With
   * no title, the uri alone is used. A null item, or one with neither title nor uri, yields an
   * empty string.
   */
  private String getNowPlayingText(AudioItem item)
  {
    String text = "";

    if (item != null)
    {
      String title = item.title;

      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        // At least one detail exists, so the parentheses are opened; each detail after the first
        // gets a comma prefix, so no comma ever leads. Example: only artist "A" and year "2014"
        // gives "Title (A, 2014)".
        if (hasArtist || hasAlbum || hasYear)
        {
          title += " ("; // Track 1 (Artist 1, Album 1, 2014)

          if (hasArtist)
          {
            title += artist;

            if (hasAlbum)
            {
              title += ", " + album;

              if (hasYear)
                title += ", " + year;
            }
            else if (hasYear)
              title += ", " + year;
          }
          else if (hasAlbum)
          {
            title += album;

            if (hasYear)
              title += ", " + year;
          }
          else if (hasYear)
            title += year;

          title += ")";
        }

        if (item.hasWebUrl())
        {
          if (title.length() > 0)
            title += " ";

          title += item.url;
        }

        text = title;
      }
      else
      {
        String address = item.url;

        if (address != null && address.length() > 0)
          text = item.url;
      }
    }

    // The built text fills the listening_to format string; empty text stays empty so callers can
    // put in their own fallback text.
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Last step before a sound is set: ensures write access to external storage. Without it the
   * request is made directly or after a rationale dialog, with the sound type as request code so
   * onRequestPermissionsResult can map 1, 2 or 3 back to the ringtone type; with it,
   * setSystemSound runs at once.
   */
  private void setAudioWithPermission(int type, int position)
  {
    // Stored before any prompt so the asynchronous dialog and permission callbacks know which row
    // and type to finish.
    pendingPermRequest = type;
    pendingPermCode = position;
    
    if (ContextCompat.checkSelfPermission(Audio516049.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio516049.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                  // pendingPermRequest equals the type passed in, so the request code matches the
                  // switch in onRequestPermissionsResult.
                  ActivityCompat.requestPermissions(Audio516049.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermRequest);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  // Declining abandons the request, so the stored row is not reused later.
                  pendingPermRequest = -1;
                  pendingPermCode = -1;
                  break;
                }
              }
            },
            new DialogInterface.OnCancelListener()
            {
              public void onCancel(DialogInterface dialog)
              {
                pendingPermRequest = -1;
                pendingPermCode = -1;
              }
            });
        // The pending values stay set until the dialog or the permission result resolves them.
        return;
      }
      else
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
    }
    else
    {
      // Permission already held: map the type code to its RingtoneManager constant. Any other code
      // sets nothing but still clears the pending state.
      switch (type)
      {
      case 1:
        setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setSystemSound(position, RingtoneManager.TYPE_ALARM);
        break;
      }

      pendingPermRequest = -1;
      pendingPermCode = -1;
    }
  }

  /**
   * The same listener serves OK and Cancel, so it must branch on the button value; the cancel
   * listener covers back presses and outside touches, which call neither button.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
   * track is not a live stream and, for ringtones, that the device has telephony; the first failed
   * check shows a toast. On success it starts SetRingtoneService with the track, its playlist
   * folder and the type.
   */
  private void setSystemSound(int position, int type)
  {
    String s = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(s))
    {
      if (playlist != null)
      {
        // An invalid index gives null and the could-not-get-item toast rather than an exception.
        AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);

        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else
          {
            // hasPhoneService is false only on devices that report no phone radio, so only those
            // are refused a ringtone.
            if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
              return;
            }

            Intent intent = new Intent(Audio516049.this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_TYPE", type);
            Audio516049.this.startService(intent);
          }
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * Names a sound type for the toast messages; only the three RingtoneManager types are accepted
   * and anything else throws IllegalArgumentException, which setSystemSound never triggers because
   * it only receives those three.
   */
  private String getSoundTypeName(int type)
  {
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        return Audio516049.this.getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return Audio516049.this.getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return Audio516049.this.getString(R.string.alarm_sound);
    }

    throw new IllegalArgumentException("Invalid type: " + type);
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored; otherwise the tapped row
   * starts playing.
   */
  @Override
  public void onPlaylistItemClick(final int position)
  {
    if (position < 0)
      return;
    
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry encodes its action as the group id and the row position as the item id, which
   * onContextItemSelected decodes. Group 6 shows track info and exists only for a non-null item;
   * groups 1 to 3 set a ringtone (which also needs telephony), notification or alarm sound; group
   * 4 shares. With no playlist or an invalid position the menu gets no entries and no title.
   */
  @Override
  public void onPlaylistItemContextMenu(ContextMenu menu, int position)
  {
    AudioItem item = null;
    
    if (playlist != null && playlist.isValidIndex(position))
    {
      item = playlist.getItem(position);
      final int grpInfo = 6;

      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(grpInfo, position, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      
      final int grpRingtone = 1;
      final int grpNotification = 2;
      final int grpAlarm = 3;
      final int grpShare = 4;

      if (ringtoneAllowed && hasPhoneService())
        menu.add(grpRingtone, position, 0, R.string.audio_context_menu_ringtone);

      if (notificationAllowed)
        menu.add(grpNotification, position, 0, R.string.audio_context_menu_notification_sound);

      if (alarmAllowed)
        menu.add(grpAlarm, position, 0, R.string.audio_context_menu_alarm_sound);
    
      if (shareAllowed)
        menu.add(grpShare, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * True only for a non-null URL that differs from lastBadHtml; null gives false.
   */
  private boolean isNewBadHtml(String html)
  {
    if (html != null && !html.equals(lastBadHtml))
      return true;

    return false;
  }

  /**
   * Called from the info task listeners when a fetch ends, or directly when no fetch is possible.
   * Task state is cleared at once; the dialog work is posted to the handler, which closes the
   * progress dialog, fills the trackInfo fields and opens the info dialog, whose views are bound
   * in onPrepareDialog.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
  {
    metadataTask = null;
    metadataFd = null;
    pendingItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);

          // No info: title alone, and an empty Shoutcast text so that section is hidden.
          if (info == null || info == TrackInfo2.empty())
          {
            Audio516049.this.trackInfoTitle = item.title;
            Audio516049.this.trackInfoShoutcast = "";
          }
          else
          {
            // With info, the song title follows the track title after a blank line, and the
            // Shoutcast text lists online state, current and unique listeners, peak, maximum and
            // bitrate on separate lines.
            String newLine = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0)
              Audio516049.this.trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            else
              Audio516049.this.trackInfoTitle = item.title;
            
            String shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastInfo += newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcastInfo += newLine + getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcastInfo += newLine + getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcastInfo += newLine + getString(R.string.metadata_bitrate, info.bitrate);
            Audio516049.this.trackInfoShoutcast = shoutcastInfo;
          }

          // Artist, album and year are always blanked here, so their sections stay hidden in this
          // dialog.
          Audio516049.this.trackInfoArtist = "";
          Audio516049.this.trackInfoAlbum = "";
          Audio516049.this.trackInfoYear = "";
          Audio516049.this.trackInfoDescription = item.description;

          // A fresh dialog starts scrolled to the top; only a restored one reuses a saved offset.
          Audio516049.this.trackInfoScrollY = 0;

          Audio516049.this.showingTrackInfo = true;
          Audio516049.this.showDialog(2);
          // A live stream that yielded no info is remembered, so the next request for it skips the
          // fetch in onPrepareDialog.
          if (item.type.isLiveStream() && Audio516049.this.isNewBadHtml(item.url) && (info == null || info == TrackInfo2.empty()))
            Audio516049.this.lastBadHtml = item.url;
        }
      });
    }
  }

  /**
   * True only when a service is bound and its playlist isSameAs the one on screen; the controls,
   * seek bar and broadcasts follow the service only in that case.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * One Toast is reused, so quick repeated toggles replace the text instead of queueing several
   * toasts; empty or null messages show nothing.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Applies the mode to the shown playlist and to the service's playlist, updates the icon,
   * persists the mode and optionally toasts. Turning shuffle on shuffles the shown playlist, and
   * shuffles the service's one too unless it sharesOrderWith the shown one, which has just been
   * shuffled.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    // This local variable shadows the field from here on; this.playlist is the shown playlist.
    Playlist playlist = null;
    
    if (audioService != null)
      playlist = audioService.getPlaylist();

    if (playlist != null)
    {
      playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        if (this.playlist == null || !playlist.sharesOrderWith(this.playlist))
          playlist.shuffle();
      }
    }

    updateShuffleIcon(mode);

    // The enum name is stored under PLAYLIST_MODE, which getShuffleMode reads back with valueOf;
    // commit writes synchronously.
    SharedPreferences settings = getAudioPreferences();

    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();

      if (editor != null)
      {
        String name = mode.name();
        editor.putString("PLAYLIST_MODE", name);
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage);
  }

  /**
   * SEQUENTIAL and any other mode reset the plain shuffle drawable with the inactive tint; SHUFFLE
   * keeps the current drawable with the active tint. The SRC_IN filter recolors the icon's opaque
   * pixels.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (iv != null)
    {
      int color;

      switch (mode)
      {
      case SEQUENTIAL:
        {
          Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
          iv.setImageDrawable(drawable);
        }

        color = inactiveColor;
        break;
      case SHUFFLE:
        color = activeColor;
        break;
      default:
        {
          Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
          iv.setImageDrawable(drawable);
        }

        color = inactiveColor;
        break;
      }

      iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The preference file wins whenever it is available: the stored name defaults to SEQUENTIAL and
   * valueOf never returns null, so the playlist and service fallbacks are reached only if
   * getSharedPreferences returns null. A stored name that is not a ShuffleMode constant makes
   * valueOf throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    
    SharedPreferences settings = getAudioPreferences();

    if (settings != null)
    {
      String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(name);
    }

    if (mode != null)
      return mode;

    if (playlist != null)
      return playlist.shuffleMode;

    if (audioService != null)
      return audioService.getShuffleMode();

    return Playlist.ShuffleMode.SEQUENTIAL;
  }
  
  /**
   * Applies to the service first, then the shown playlist, updates the icon and stores the enum
   * name under REPEAT_MODE for getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    
    if (playlist != null)
      playlist.repeatMode = mode;
      
    updateRepeatIcon(mode);

    SharedPreferences settings = getAudioPreferences();

    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();

      if (editor != null)
      {
        String name = mode.name();
        editor.putString("REPEAT_MODE", name);
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage);
  }

  /**
   * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
   * ALL_TRACKS the plain icon, both with the active tint; the closing SRC_IN filter sets the final
   * color.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);

    if (iv != null)
    {
      int color;

      switch (mode)
      {
      case OFF:
        // drawable is declared in this first case and only assigned in the later ones, which
        // compiles because the whole switch body is one scope; moving this case below the others
        // would break the declaration.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
        iv.setImageDrawable(drawable);
        color = inactiveColor;
        break;
      case ONE_TRACK:
        drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
        iv.setImageDrawable(drawable);
        color = activeColor;
        break;
      case ALL_TRACKS:
        drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
        iv.setImageDrawable(drawable);
        iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = activeColor;
        break;
      default:
        drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
        iv.setImageDrawable(drawable);
        color = inactiveColor;
        break;
      }

      iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The pause button shows only when the service is playing this screen's playlist; in every other
   * case the play button shows. Both buttons are looked up once and cached.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    playing = (playing && isPlayingCurrentPlaylist());

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);

    if (playButton != null)
    {
      if (playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);

    if (pauseButton != null)
    {
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Stops the blink and forces the time text visible, so a stop during the hidden phase does not
   * leave it invisible.
   */
  private void stopBlink()
  {
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Records the text in statusText even when the view is missing, because updateControls, the
   * receiver and the saved state rely on it.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;

    if (titleView == null)
      titleView = (TextView)findViewById(R.id.track_title);

    if (titleView != null)
      titleView.setText(title);
  }

  private void setCurrentTimeText(String time)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(time);
  }

  private void setTotalTimeText(String time)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);

    if (totalTimeView != null)
      totalTimeView.setText(time);
  }

  /**
   * Marks the row as current, then, when the adapter has an item there and the service is bound,
   * hands the shown playlist to the service and sends its play action with the row index.
   * resumePosition 0 and no continue-playback make it start from the beginning. recyclerView must
   * already exist. With no service nothing plays, although the current index has moved.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
      playlist.setCurrentIndex(index);

    AudioItem item = null;

    RecyclerView.Adapter adapter = recyclerView.getAdapter();

    if (adapter != null)
      item = (AudioItem)((PlaylistAdapter)adapter).getItem(index);

    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setContinuePlayback(false);
      final Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       Audio516049.this,
                                       audioService.getClass());
      intent.putExtra(
        "com.mivorio.dev821064.app954568.extra.TRACK_INDEX",
        index);
      startService(intent);

      // Dropping the cached title view makes updateControls rewrite the title from the service's
      // now-playing text.
      titleView = null;
      
      // If the bind is not done yet, the same play intent is used to bind; onServiceConnected then
      // refreshes the controls.
      if (!serviceBound)
      {
        serviceBinding = true;
        Audio516049.this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      else
        updateControls();
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Receives colors picked from the toolbar image: the light one, unless -1, becomes the control
   * bar background, and the dark one goes to applyThemeColor, where -1 falls back to the toolbar
   * theme.
   */
  @Override
  protected void onToolbarSwatchReady(int lightMutedColor, int darkMutedColor)
  {
    // lightMutedColor may be -1!
    
    if (lightMutedColor != -1)
    {
      toolbarColor = lightMutedColor;
      LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
      
      if (controlsView != null)
      {
        controlsView.setBackgroundColor(toolbarColor);
      }
    }
    
    applyThemeColor(darkMutedColor);
  }
  
  /**
   * Sets activeColor from the given color or, for -1, from the contrast color of the toolbar
   * theme; if that theme attribute is absent too, activeColor keeps its previous value.
   * inactiveColor is blendColors of the toolbar theme color and activeColor. Play, pause, skip,
   * title and time views get the active color, the shuffle and repeat indicators the inactive one.
   */
  private void applyThemeColor(int themeColor)
  {
    int themeRes;
    
    if (themeColor == -1)
    {
      themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      
      if (themeRes != 0)
      {
        int index = ThemeUtils.getThemeColor(this, themeRes);
        themeColor = ThemeUtils.contrastColor(index);
        activeColor = themeColor;
      }
    }
    else
      activeColor = themeColor;
    
    // Fallback when no toolbar theme resolves: inactive matches active.
    inactiveColor = activeColor;
    
    themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    
    if (themeRes != 0)
    {
      int index = ThemeUtils.getThemeColor(this, themeRes);
      inactiveColor = ThemeUtils.blendColors(index, activeColor);
    }
    
    ImageView iv = (ImageView)findViewById(R.id.play);
    
    if (iv != null)
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    
    iv = (ImageView)findViewById(R.id.pause);
    
    if (iv != null)
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    
    TextView tv = (TextView)findViewById(R.id.track_title);
    
    if (tv != null)
      tv.setTextColor(activeColor);
    
    tv = (TextView)findViewById(R.id.time_current);
    
    if (tv != null)
      tv.setTextColor(activeColor);
    
    iv = (ImageView)findViewById(R.id.prev);
    
    if (iv != null)
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    
    iv = (ImageView)findViewById(R.id.next);
    
    if (iv != null)
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    
    iv = (ImageView)findViewById(R.id.indicator_shuffle);

    if (iv != null)
      iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    
    iv = (ImageView)findViewById(R.id.indicator_repeat);
    
    if (iv != null)
      iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
   
    tv = (TextView)findViewById(R.id.time_total);
    
    if (tv != null)
      tv.setTextColor(activeColor);
  }

  /**
   * Explains the need, then on OK opens the system write-settings screen for this package with
   * request code 50; onActivityResult continues from there. Cancel or dismiss clears the pending
   * request.
   */
  private void requestWriteSettingsPermission(int type, int position)
  {
    pendingPermRequest = type;
    pendingPermCode = position;
    
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            int REQUEST_CODE = 50; // See onActivityResult 

            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
              Intent myIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
              myIntent.setData(Uri.parse("package:com.mivorio.dev821064.app954568"));
              startActivityForResult(myIntent, REQUEST_CODE);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermRequest = -1;
              pendingPermCode = -1;
              break;
            }            
          }
        },
        new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            pendingPermRequest = -1;
            pendingPermCode = -1;
          }
        });
  }

  /**
   * On API 23 and later, writing system settings is a special grant checked with
   * Settings.System.canWrite; earlier versions need no runtime grant, so true is returned.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23)
      return (Settings.System.canWrite(this));

    return true;
  }

  /**
   * True when the telephony service is missing or reports any phone type other than NONE, so only
   * a device that positively reports no phone radio gives false.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * Stores the first fully visible row (0 when none is) as listIndex in the activity's own
   * preferences, read back by refreshList to restore the scroll; with a playlist it also stores
   * the player state name and current track. Nothing is stored before the layout manager exists.
   */
  private void savePlaylistPosition()
  {
    if (layoutManager != null)
    {
      int idx = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (idx == RecyclerView.NO_POSITION)
        idx = 0;

      SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
      if (savedValues != null)
      {
        SharedPreferences.Editor editor = savedValues.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", idx);

          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * The seek bar is looked up again on each call. When the service plays this playlist: enable it
   * and, once prepared, set the maximum to the duration, fill the title if it is missing or still
   * the no-track text, show position and duration (-1 shows 0:00) and start the one-second
   * progress updater while playing. Otherwise disable and zero everything, show the no-track title
   * and redraw the list.
   */
  private void updateControls()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null)
    {
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(true);

        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());

          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());

          int msecsPos = audioService.getPosition();
          
          String text;
          
          if (msecsPos != -1)
          {
            seekBar.setProgress(msecsPos);
            text = TimeFormatter.format(msecsPos);
          }
          else
          {
            seekBar.setProgress(0);
            text = "0:00";
          }
            
          setCurrentTimeText(text);

          int duration = audioService.getDuration();

          text = (duration != -1 ? TimeFormatter.format(duration) : "0:00");

          setTotalTimeText(text);

          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else
          seekBar.setProgress(0);

        // The listener is installed on each call; user drags seek the service only while it plays
        // this playlist, but the time text follows the thumb either way.
        seekBar.setOnSeekBarChangeListener
        (
          new SeekBar.OnSeekBarChangeListener()
          {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
              if (fromUser && audioService != null)
              {
                if (isPlayingCurrentPlaylist())
                  audioService.seekTo(progress);
                
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
          }
        );
        
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Refreshes the seek bar and time text and reposts itself every 1000 ms only while the service
   * reports playing, so the chain ends on its own after pause or stop; onStop nulls seekBar, which
   * also ends it.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public void run()
    {
      if (audioService == null)
        return;

      if (seekBar != null)
      {
        int msecsPos = audioService.getPosition();

        if (msecsPos != -1)
        {
          seekBar.setProgress(msecsPos);
          setCurrentTimeText(TimeFormatter.format(msecsPos));
        }
        else
        {
          // -1 means no position; ProgressBar clamps the value to 0.
          seekBar.setProgress(msecsPos);
          setCurrentTimeText("0:00");
        }
        
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  /**
   * Runs on connection: takes the service from the ServiceBinder, refreshes the controls and
   * starts blinking if this playlist is paused. Then it reconciles the playlists, runs any pending
   * autoplay and finally shows the persisted shuffle and repeat modes.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName className, IBinder iBinder)
    {
      audioService = (AudioService)((ServiceBinder)iBinder).reference.get();
      serviceBound = true;
      updateControls();

      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      {
        if (blinker != null)
          blinker.start();
      }

      if (playlist != null && audioService != null)
      {
        final Playlist playlist = audioService.getPlaylist();
          
        // Service has nothing loaded: give it this screen's playlist. If it already holds the same
        // playlist, the service's instance is adopted here and in the adapter, so its current
        // index and state show on screen.
        if (playlist == null || playlist.size() == 0)
        {
          audioService.setPlaylist(Audio516049.this.playlist);
          audioService.resumePosition = 0;
          audioService.setContinuePlayback(false);
        }
        else if (Audio516049.this.playlist.isSameAs(playlist))
        {
          Audio516049.this.playlist = playlist;
          audioService.resumePosition = 0;
          audioService.setContinuePlayback(false);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
            
          if (adapter != null)
            ((PlaylistAdapter)adapter).setPlaylist(playlist);
        }
        
        // The launch request wins over the row-0 request; both are consumed so a later reconnect
        // does not play again.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    // Only the flag is cleared; audioService keeps its reference.
    public void onServiceDisconnected(ComponentName className)
    {
      serviceBound = false;
    }
  };

  /**
   * On connection selects the audio_cache.dat file and then calls mergeCache with this screen's
   * Audio516049_cache.dat; disconnection clears the bound flag.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName className, IBinder iBinder)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).reference.get();
      cacheBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeCache("Audio516049_cache.dat");
    }

    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      cacheHolder = null;
    }
  };
  
  /**
   * Same precedence as getShuffleMode: the stored REPEAT_MODE name, defaulting to OFF, wins
   * whenever the preference file is available, and an unknown stored name makes valueOf throw.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    
    SharedPreferences settings = getAudioPreferences();

    if (settings != null)
    {
      String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(name);
    }

    if (repeatMode != null)
      return repeatMode;

    if (playlist != null)
      return playlist.repeatMode;

    if (audioService != null)
      return audioService.getRepeatMode();

    return Playlist.RepeatMode.OFF;
  }
  
  /**
   * Named preference file holding the shuffle and repeat modes; separate from getPreferences,
   * which holds the list position.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.mivorio.dev821064.app954568.AudioActivity", MODE_PRIVATE);
  }
  
  /**
   * Registered in onStart and unregistered in onStop. Every broadcast is ignored unless the
   * service is playing this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      String intentAction = intent.getAction();

      if (!isPlayingCurrentPlaylist())
        return;

      if ("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED".equals(intentAction))
      {
        String state = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.STATE");
        intent.getIntExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
        // The STATE extra holds a PlaybackState constant name.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

        switch (playbackState)
        {
        // Stopped: zero the progress and time, show play, stop blinking, and blank the title
        // unless it already shows the no-track text.
        case Stopped:
          if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTimeText("0:00");
          updatePlayPauseButtons(false);
          stopBlink();
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            setTrackTitle("");
          break;
        // Preparing: show the coming track's text and the pause button before audio starts, and
        // reset the progress.
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
          updatePlayPauseButtons(true);
          stopBlink();
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTimeText("0:00");
          break;
        // Playing: updateControls resets the duration and restarts the progress updater.
        case Playing:
          updateControls();
          updatePlayPauseButtons(true);
          stopBlink();
          break;
        // Paused: the play button shows and the current time blinks.
        case Paused:
          updatePlayPauseButtons(false);
          if (blinker != null)
            blinker.start();
          break;
        default:
          break;
        }

        // The list is redrawn after any state change so rows can show the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED".equals(intentAction))
      {
        // Position broadcasts move the seek bar only when it is cached, which is after
        // updateControls or a Stopped state has looked it up.
        if (seekBar != null)
        {
          int msecs = intent.getIntExtra("com.mivorio.dev821064.app954568.extra.SEEK_POSITION", 0);
          seekBar.setProgress(msecs);
          setCurrentTimeText(TimeFormatter.format(msecs));
        }
      }
      else if ("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
      {
        String text = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT");

        // Empty text shows the no-track string. Non-empty text while the service is stopped blanks
        // the title if it shows anything but the no-track text; for example a stopped service
        // announcing "Song" over a title of "Song" leaves the title empty.
        if (text == null || text.length() == 0)
          text = getString(R.string.no_track);
        else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            text = "";
        
        setTrackTitle(text);
      }
      else if ("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED".equals(intentAction))
      {}
      else if ("com.mivorio.dev821064.app954568.broadcast.ERROR".equals(intentAction))
      {
        // The error text replaces the title; a missing message leaves it unchanged.
        String errorMessage = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");

        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }

  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent) {}
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String intentAction = intent.getAction();

      if ("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET".equals(intentAction))
      {}
      else if ("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR".equals(intentAction))
      {}
    }
  }
  
  /**
   * Handles playlist manager results. Loaded and expanded playlists are adopted with the persisted
   * modes, handed to the service, shown and their icons refreshed; a load that finds nothing
   * triggers an expansion from resources, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      String action = intent.getAction();
      
      if ("com.mivorio.dev821064.app954568.Audio516049.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the field is replaced, so it compares the service's playlist with the
        // one shown until now; when true the service receives the new playlist even if
        // syncServicePlaylist returned early.
        boolean updatePlayer = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist playlist = Audio516049_PlaylistManager.getCurrentPlaylist();
        
        if (playlist != null)
        {
          Audio516049.this.playlist = playlist;
          Audio516049.this.playlist.repeatMode = repeatMode;
          Audio516049.this.playlist.shuffleMode = shuffleMode;
        
          syncServicePlaylist(Audio516049.this.playlist);
          refreshList();
            
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
        
          // A loaded playlist is written back through the manager's SAVE action; expansion
          // requests set SAVE_AFTER_EXPANDING instead.
          savePlaylist();

          if (updatePlayer)
          {
            audioService.setPlaylist(Audio516049.this.playlist);
            audioService.resumePosition = 0;
          }
          
          // Load only: the controls and the paused blink are refreshed for the adopted playlist.
          updateControls();
          
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          {
            if (blinker != null)
              blinker.start();
          }
        }
      }
      else if ("com.mivorio.dev821064.app954568.Audio516049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No stored playlist could be loaded, so it is built from the resource arrays.
        expandPlaylist();
      }
      else if ("com.mivorio.dev821064.app954568.Audio516049.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean updatePlayer = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist playlist = Audio516049_PlaylistManager.getCurrentPlaylist();
        
        if (playlist != null)
        {
          Audio516049.this.playlist = playlist;
          Audio516049.this.playlist.repeatMode = repeatMode;
          Audio516049.this.playlist.shuffleMode = shuffleMode;
      
          syncServicePlaylist(Audio516049.this.playlist);
          refreshList();
          
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
        
          if (updatePlayer)
          {
            audioService.setPlaylist(Audio516049.this.playlist);
            audioService.resumePosition = 0;
          }
        }
        
        // The spinner stops whether or not a playlist arrived.
        stopRefreshAnimation();
      }
      else if ("com.mivorio.dev821064.app954568.Audio516049.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {}
      else if ("com.mivorio.dev821064.app954568.Audio516049.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS");

        if (status != null)
        {
          // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING has a visible
          // effect.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          
          switch (playlistStatus)
          {
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;
          case ERROR_LOADING:
          case ERROR_SAVING:
            break;
          default:
            break;
          }
        }
      }
    }
  }
  
  /**
   * Background pass that reconciles the cache service's records for every playlist row with the
   * files on disk and with what the player is doing. The activity field must be set before
   * execute. The result says whether any record changed, and onPostExecute then redraws the list
   * on the UI thread.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio516049 activity;
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      // Called in UI thread after doInBackground returns
      final Boolean cacheStateChanged = (Boolean)result;
      
      if (isCancelled())
        return;
      
      // doInBackground always returns a non-null Boolean, so the unboxing cannot fail.
      if (cacheStateChanged && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Called in worker thread after onPreExecute finishes executing
      
      boolean cacheStateChanged = false;
      
      // Without a playlist or a bound cache service nothing is checked and false is returned.
      if (activity.playlist != null && activity.audioCacheService != null)
      {
        final boolean isCacheEnabled = CacheSettings.isAutoCacheEnabled();
        final boolean isCacheQueueEnabled = CacheSettings.isFetchQueuedEnabled();
        AudioItem streamingItem = null;
        boolean isStreamingCurrentPlaylist = false;
        
        if (activity.audioService != null)
        {
          // When the service plays another playlist, AudioItem.empty() is used as the item for the
          // isSameTrack comparisons.
          isStreamingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          
          if (isStreamingCurrentPlaylist)
            streamingItem = activity.audioService.getCurrentItem();
          else
            streamingItem = AudioItem.empty();
          
          // With a service: each tracked row gets the file checks below, queued downloads may
          // start, stale playing states are stopped, and the service's current item gets its live
          // state.
          final int count = activity.playlist.size();
          
          for (int i = 0; i < count; i++)
          {
            if (isCancelled())
              break;
            
            final AudioItem item = activity.playlist.getItem(i);
            
            if (item != null)
            {
              final String uri = item.url;
              final boolean isStreamingCurrentItem = item.isSameTrack(streamingItem);
              
              if (activity.audioCacheService.isTracked(uri))
              {
                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                
                // Marked downloaded but the file is gone, or auto caching is off: clear the
                // downloaded flag. Turning auto caching off therefore clears the flag on every
                // downloaded row during the next pass.
                if (cacheItem.downloaded)
                {
                  final boolean streamExists = (isCacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                  
                  if (!streamExists)
                  {
                    activity.audioCacheService.setDownloaded(uri, false);
                    cacheStateChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  final boolean fileExists = (isCacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());

                  if (fileExists)
                  {
                    activity.audioCacheService.setDownloaded(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }

                  cacheStateChanged = true;
                }
                
                // Uses the state of the CacheItem as it was read above.
                CacheItem.CacheState currentState = cacheItem.state;
                
                // Queued rows start downloading only when fetching queued items is enabled and the
                // track is cacheable and not a live stream.
                if (isCacheQueueEnabled && currentState == CacheItem.CacheState.QUEUED)
                {
                  if (item.isCacheable() && !item.type.isLiveStream())
                    activity.audioCacheService.download(item.url);
                }
                else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
                {
                  if (!isStreamingCurrentPlaylist || !isStreamingCurrentItem)
                  {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    cacheStateChanged = true;
                  }
                }
              }
              
              // Runs even for untracked URLs: the service's current item gets STREAMING or PLAYING
              // while it plays and PAUSED while paused.
              if (isStreamingCurrentPlaylist && isStreamingCurrentItem)
              {
                if (activity.audioService.isPlaying())
                {
                  activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  cacheStateChanged = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  cacheStateChanged = true;
                }
              }
            }
          }
        }
        else
        {
          final int count = activity.playlist.size();
          
          for (int i = 0; i < count; i++)
          {
            if (isCancelled())
              break;
            
            final AudioItem item = activity.playlist.getItem(i);
            
            if (item != null)
            {
              final String uri = item.url;
              
              if (activity.audioCacheService.isTracked(uri))
              {
                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                
                if (cacheItem.downloaded)
                {
                  final boolean streamExists = (isCacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                  
                  if (!streamExists)
                    activity.audioCacheService.setDownloaded(uri, false);
                  else
                    continue; // This cache item is valid; do nothing else
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  final boolean fileExists = (isCacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());

                  if (fileExists)
                    activity.audioCacheService.setDownloaded(uri, true);
                  else
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                else
                  continue; // Cache state is valid; do nothing else
                
                cacheStateChanged = true;
              }
            }
          }
        }
      }
      
      return new Boolean(cacheStateChanged);
    }
  }
  
  /**
   * Screen title reported to analytics.
   */
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio516049_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  /**
   * Managed dialogs: each is built once here and refreshed by onPrepareDialog on every show. Id 2
   * is the track info dialog, whose view is kept for later binding; id 3 is the indeterminate
   * progress dialog shown while info is fetched.
   */
  @Override
    protected Dialog onCreateDialog(int id)
    {
      LayoutInflater inflater = LayoutInflater.from(this);

      switch(id)
      {
      case 2: // Track info
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.audio_context_menu_track_info)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok,
          new DialogInterface.OnClickListener()
          {
            // Closing the dialog either way clears showingTrackInfo, so it is not reopened after
            // recreation.
            public void onClick(DialogInterface dialog, int whichButton)
            {  
              Audio516049.this.showingTrackInfo = false;
            }})
          .setOnCancelListener(
          new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              Audio516049.this.showingTrackInfo = false;
            }
          })
          .create();

      case 3: // Getting track info
        {
          ProgressDialog progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Cancelling the progress dialog cancels the fetch, closes any asset descriptor and
            // removes the dialog, so the next showDialog(3) builds a new one and onPrepareDialog
            // starts a fresh fetch.
            public void onCancel(DialogInterface dialog)
            {
              if (metadataTask != null)
              {
                metadataTask.cancel(true);
                if (metadataFd != null)
                {
                  try
                  {
                    metadataFd.close();
                  }
                  catch (IOException exception)
                  {
                    // already closed
                  }
                  metadataFd = null;
                }
                metadataTask = null;
                pendingItem = null;
                removeDialog(3);
              }
            }
          });
          return progressDialog;
        }
      default:
        return super.onCreateDialog(id);
      }
    }

  /**
   * Returning from stopped, an expandable playlist is refreshed by the manager's recorded status:
   * EXPANDED expands again and SAVED loads the stored playlist with a maximum age of 86,400,000
   * ms, which is 24 hours.
   */
  @Override
    protected void onRestart()
    {
      super.onRestart();
      
      if (playlistExpandable)
      {
        AdManager.refresh();
        PlaylistStatus status = Audio516049_PlaylistManager.readStatus(this);
        
        if (status == PlaylistStatus.EXPANDED)
          expandPlaylist();
        else if (status == PlaylistStatus.SAVED)
          loadPlaylist(86400000L);
      }
    }

  @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
      super.onRestoreInstanceState(savedInstanceState);
    }

  @Override
    protected void onResume()
    {
      super.onResume();
    }

  /**
   * Share becomes an always-visible action only when shareVisible is set, otherwise it is removed.
   * The refresh item stays only when needRefresh is set and is cached in refreshItem; a spinner
   * requested before the menu existed (progressPending) starts now.
   */
  @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareVisible)
      {
        MenuItem item = menu.findItem(R.id.share);

        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          
          if (item != null)
          {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
          }
        }
      }
      else
        menu.removeItem(R.id.share);

      if (needRefresh)
      {
        refreshItem = menu.findItem(R.id.refresh);

        if (progressPending)
          startRefreshAnimation();
      }
      else
      {
        refreshItem = null;
        menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
    }

  /**
   * Handled items return true. The shuffle items set changed once the mode has been applied, so
   * the superclass does not see them.
   */
  @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
      boolean changed = false;

      switch (item.getItemId())
      {
      // Refresh saves the scroll position first, because refreshList scrolls back to it after the
      // expansion arrives.
      case R.id.refresh:
        {
          savePlaylistPosition();
          expandPlaylist();
          getEventName();
          getActivityTitleForAnalytics();
          changed = true;
        }
        break;

      case R.id.stop:
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(),
                                  null,
                                  Audio516049.this,
                                  audioService.getClass()));
        changed = true;
        break;
      // With a prepared service the text comes from its now-playing text, skipping the no-track
      // string, plus the item's web URL; otherwise from the shown playlist's current row through
      // getNowPlayingText; with neither, it names the app.
      case R.id.share:
        {
          String message = "";

          if (audioService != null && audioService.isPrepared())
          {
            String text = audioService.getNowPlayingText();

            if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
              message = getString(R.string.listening_to, text);

            AudioItem item2 = audioService.getCurrentItem();
            
            if (item2 != null && item2.hasWebUrl())
            {
              if (message.length() > 0)
                message += " ";

              message += item2.url;
            }
          }
          else if (playlist != null)
          {
            int selectedTrackIndex = playlist.getCurrentIndex();
            
            if (selectedTrackIndex != -1)
            {
              AudioItem track = playlist.getCurrentItem();
              message = getNowPlayingText(track);
            }
          }

          if (message.length() == 0)
            message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

          Intent sendIntent = new Intent();
          sendIntent.setAction(Intent.ACTION_SEND);
          sendIntent.setType("text/plain");
          sendIntent.putExtra(Intent.EXTRA_TEXT, message);
          startActivity(sendIntent);
        }
        changed = true;
        break;
      // Repeat items act only when a playlist is shown; the shuffle items act regardless.
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          changed = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          changed = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          changed = true;
        }
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        changed = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        changed = true;
        break;
      // Only a toast is shown; the list does not scroll.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        changed = true;
        break;
      }

      if (changed)
        return true;

      if (super.onOptionsItemSelected(item))
        return true;
      
      return false;
    }

  /**
   * Checks the shuffle and repeat submenu entries that match the persisted modes each time the
   * menu opens.
   */
  @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

      if (menuItem != null)
      {
        SubMenu subMenu = menuItem.getSubMenu();

        if (subMenu != null)
        {
          int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
          menuItem = subMenu.findItem(id);

          if (menuItem != null)
            menuItem.setChecked(true);
        }
      }

      menuItem = menu.findItem(R.id.repeat_mode);

      if (menuItem != null)
      {
        SubMenu subMenu = menuItem.getSubMenu();

        if (subMenu != null)
        {
          int id = R.id.repeat_mode_off;

          switch (getRepeatMode())
          {
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case OFF:
          default:
            id = R.id.repeat_mode_off;
            break;
          }

          menuItem = subMenu.findItem(id);

          if (menuItem != null)
            menuItem.setChecked(true);
        }
      }

      return super.onPrepareOptionsMenu(menu);
    }

  /**
   * Request codes 1 to 3 are the sound types used by setAudioWithPermission; on a grant the stored
   * row is set as that sound. The pending state is cleared for every request code afterwards.
   */
  @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
      switch (requestCode)
      {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setSystemSound(pendingPermCode, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setSystemSound(pendingPermCode, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setSystemSound(pendingPermCode, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }

      pendingPermRequest = -1;
      pendingPermCode = -1;
    }

  /**
   * Asks the playlist manager to load the stored JSON playlist, passing the maximum age in
   * milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxStoredAgeMilliseconds)
  {
    Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516049.PlaylistManager.action.LOAD",
                                 null,
                                 Audio516049.this,
                                 Audio516049_PlaylistManager.class);
    // The relative path to the playlist file
    intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516049_playlist.json");
    intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxStoredAgeMilliseconds);
    startService(intent);
  }
  
  /**
   * Publishes a playlist built from the current modes as the manager's current playlist, starts
   * the manager's EXPAND action with the track resource arrays and the JSON file name, and starts
   * the refresh spinner. PlaylistManagerReceiver handles the PLAYLIST_EXPANDED or ERROR result.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516049.PlaylistManager.action.EXPAND",
                                 null,
                                 getApplicationContext(),
                                 Audio516049_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio516049.this);
    expander.prefix = "Audio516049/playlist_954568_821064_516049";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = Audio516049.this.getShuffleMode();
    expander.repeatMode = Audio516049.this.getRepeatMode();
    expander.ownerClassName = Audio516049.this.getClass().getName();
    Playlist playlist = expander.build();
    Audio516049_PlaylistManager.setCurrentPlaylist(playlist);
    
    intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516049_track_files);

    intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516049_track_titles);
    intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516049_track_descriptions);
    intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516049_track_types);
    
    // The relative path to the playlist file
    intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516049_playlist.json");
    intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(intent);
    startRefreshAnimation();
  }
  
  /**
   * The shown playlist is published as the manager's current playlist before the SAVE request is
   * started.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516049.PlaylistManager.action.SAVE",
                                 null,
                                 Audio516049.this,
                                 Audio516049_PlaylistManager.class);
    // The relative path to the playlist file
    intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516049_playlist.json");
    
    Audio516049_PlaylistManager.setCurrentPlaylist(playlist);
    
    startService(intent);
  }
  
  // Hands a newly loaded playlist to the service, keeping the playing track selected
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      
      if (servicePlaylist != null)
      {
        Playlist.refreshState();
        
        // When the service holds something other than the previously shown playlist, it is left
        // alone unless it isSameAs the new one; in that case the service's selection is carried
        // over.
        if (!servicePlaylist.isEqualTo((Object)playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;
          
          // The service's index is kept only if its item is the service's current item; otherwise
          // the current item is searched in the new playlist, by item and then by URL. Example:
          // index -1, indexOf finds nothing and the item's URL sits at row 2 of the new playlist,
          // giving 2.
          int index = servicePlaylist.getCurrentIndex();
          
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem current = audioService.getCurrentItem();
            
            if (current != null)
            {
              index = newPlaylist.indexOf(current);
              
              if (index == -1)
                index = newPlaylist.indexOfUrl(current.url);
            }
            else
              index = -1;
          }
          
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        
        // The new playlist takes the service's playback state so the rows render it.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      
      // Also reached when the service had no playlist; resumePosition 0 drops any saved resume
      // point.
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }
  
  /**
   * Creates the adapter on first use, with this activity as row click and context menu listener,
   * or gives the existing adapter the current playlist; then scrolls to the saved listIndex and
   * performs any pending autoplay.
   */
  private void refreshList()
  {
    if (recyclerView == null)
    {
      return;
    }
    
    if (recyclerView.getAdapter() == null)
    {
      RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                                                         Audio516049.this,
                                                         Audio516049.this,
                                                         playlist,
                                                         R.layout.audio_list_row_audio516049);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      RecyclerView.Adapter adapter = (RecyclerView.Adapter)recyclerView.getAdapter();
      
      if (adapter != null)
        ((PlaylistAdapter)adapter).setPlaylist(playlist);
    }

    SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
    
    if (savedValues != null)
    {
      final int position = savedValues.getInt("listIndex", 0);
      
      if (layoutManager != null)
        layoutManager.scrollToPosition(position);
    }
     
    if (playlist != null && audioService != null)
    {
      // Autoplay starts only when the service is stopped or paused on another playlist, so a
      // launch never interrupts playback of this list. The request is consumed either way; without
      // a service it waits for onServiceConnected.
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
          playTrack(autoPlayTrack);
        
        autoPlayTrack = -1;
      }
      else if (autoPlayPending)
      {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
          playTrack(0);
      }
      else
        return;
      
      autoPlayPending = false;
    }
  }

  /**
   * Delegates to the shared ParentChecker, passing "material".
   */
  @Override
  protected boolean isParentReachable()
  {
    return helper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Parent activity class names come from the activity_000_classes string array.
   */
  @Override
    public String[] getParentClassNamesArray()
    {
      Resources resources = getResources();
      return resources.getStringArray(R.array.activity_000_classes);
    }

  
  /**
   * If the refresh item is not built yet, progressPending makes onCreateOptionsMenu start the
   * animation later; otherwise its action view is expanded now.
   */
  private void startRefreshAnimation()
  {
    progressPending = (refreshItem == null);

    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }

  /**
   * Collapses the refresh action view if present and drops any deferred start.
   */
  private void stopRefreshAnimation()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }

    progressPending = false;
  }

  /**
   * Request code 50 comes from the write-settings screen opened by requestWriteSettingsPermission.
   * If the grant now holds, the stored request continues into the storage permission step;
   * otherwise it is dropped.
   */
  @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
      switch (requestCode)
      {
      case 50:
        if (canWriteSettings())
        {
          if (pendingPermRequest != -1 && pendingPermCode != -1)
            setAudioWithPermission(pendingPermRequest, pendingPermCode);
        }
        else
        {
          pendingPermRequest = -1;
          pendingPermCode = -1;
        }
        break;
      }

      super.onActivityResult(requestCode, resultCode, data);
    }

  /**
   * Sets up the screen: inflates the control bar, wires its buttons, prepares the list, restores
   * dialog and title state, reads the launch autoplay row and then obtains the playlist, either
   * from the manager or directly from resources.
   */
  @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      localBroadcast = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio516049_activity_title);

      ViewStub vs = (ViewStub)findViewById(R.id.music_controls);

      if (vs != null)
      {
        vs.setLayoutResource(R.layout.music_controls);
        // NO_ID (-1) lets the inflated layout keep the id of its own root.
        vs.setInflatedId(-1);
        View inflated = vs.inflate();
        
        if (inflated == null)
        {
          // Error
          vs.setVisibility(View.GONE);
        }
      }

      // The buttons are looked up once here and cached for updatePlayPauseButtons.
      if (playButton == null)
        playButton = (ImageButton)findViewById(R.id.play);
      
      if (playButton != null)
        playButton.setOnClickListener(this);
      
      if (pauseButton == null)
        pauseButton = (ImageButton)findViewById(R.id.pause);
      
      if (pauseButton != null)
        pauseButton.setOnClickListener(this);

      ImageButton ib = (ImageButton)findViewById(R.id.prev);
      if (ib != null)
        ib.setOnClickListener(this);
      
      ib = (ImageButton)findViewById(R.id.next);
      if (ib != null)
        ib.setOnClickListener(this);
      
      ib = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (ib != null)
        ib.setOnClickListener(this);

      ib = (ImageButton)findViewById(R.id.indicator_repeat);
      if (ib != null)
        ib.setOnClickListener(this);

      // The recycler view must exist in audio_main; playTrack, updateControls and the receivers
      // dereference it without checks.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      // Local flag, true when an info dialog was open or an info fetch was pending; it forces a
      // load with maximum age 0.
      boolean showingTrackInfo = false;
      
      if (themeColor == -1)
      {
        themeColor = AppInfo.getAppNameResId(this);
      }

      if (savedInstanceState != null)
      {
        // These bundle keys must match the ones written in onSaveInstanceState.
        this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
        this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        
        if (this.pendingItem != null)
          showingTrackInfo = true;
        
        this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        this.statusText = savedInstanceState.getString("StatusText");
        
        // Restores the title text without waiting for the service.
        if (this.statusText != null)
          setTrackTitle(this.statusText);
        
        this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      
      Intent intent = getIntent();
      
      // Read only on a fresh start, so recreation after rotation does not replay the launch
      // request.
      if (intent != null && savedInstanceState == null)
      {
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        intent.getBooleanExtra("fromNotification", false);
      }
      
      autoPlayPending = false;

      // If the manager is idle the playlist is started now; otherwise its running load or
      // expansion broadcasts a result to the receiver registered in onStart.
      if (!Audio516049_PlaylistManager.isLoadingOrExpanding(this))
      {
        playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio516049_track_types, R.array.Audio516049_track_files);
        
        if (playlistExpandable)
        {
          needRefresh = true;
          // Maximum age 0 when track info state was restored, else 86,400,000 ms (one day).
          loadPlaylist(showingTrackInfo ? 0 : 86400000L);
        }
        else
        {
          // No expandable resources: the playlist is built synchronously from the resource arrays
          // and shown at once.
          Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
          expander.prefix = "Audio516049/playlist_954568_821064_516049";
          expander = expander.fromResources(this,
                      R.array.Audio516049_track_files,
                      R.array.Audio516049_track_titles,
                      R.array.Audio516049_track_descriptions,
                      R.array.Audio516049_track_types);
          expander.source = Playlist.PlaylistSource.AUTOMATIC;
          expander.shuffleMode = Audio516049.this.getShuffleMode();
          expander.repeatMode = Audio516049.this.getRepeatMode();
          expander.ownerClassName = Audio516049.this.getClass().getName();
          playlist = expander.build();
          refreshList();
        }
      }
      else
      {
        if (savedInstanceState == null)
        {
          // Only on a fresh start are these computed here; after recreation the restored flags are
          // kept.
          playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio516049_track_types, R.array.Audio516049_track_files);
          needRefresh = playlistExpandable;
        }
        
        if (Audio516049_PlaylistManager.isExpanding(this))
          startRefreshAnimation();
      }

      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, layout);
      
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      if (display != null)
        rotation = display.getRotation();
      
      // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a picked
      // color.
      applyThemeColor(-1);
    }

  /**
   * Loads the content ad again into the same container.
   */
  @Override
    public void onDelayedAdLoad()
    {
      super.onDelayedAdLoad();
      
      LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, layout);
    }
  
  @Override
    public void onBackPressed()
    {
      super.onBackPressed();
    }
  
  /**
   * Cancels a running info fetch and drops the pending item and the service reference.
   */
  @Override
    protected void onDestroy()
    {
      if (metadataTask != null)
      {
        metadataTask.cancel(true);
        metadataTask = null;
      }

      pendingItem = null;
      audioService = null;

      super.onDestroy();
    }

  /**
   * Saves the scroll position each time the screen leaves the foreground.
   */
  @Override
    protected void onPause()
    {
      super.onPause();
      savePlaylistPosition();
      configChanging = false;
    }
  
  /**
   * Binds managed dialogs each time they are shown. Dialog 2 copies the trackInfo fields into its
   * views; dialog 3 starts the info fetch for pendingItem.
   */
  @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
      case 2:
        if (showingTrackInfo && trackInfoView != null)
        {
          // The title falls back to the no-title string; every other section, with its heading and
          // divider line, is shown only when its text is non-empty.
          TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);

          if (tv != null)
            tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            
            if (line != null)
              line.setVisibility(View.VISIBLE);
            
            if (tv != null)
            {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            
            if (line != null)
              line.setVisibility(View.GONE);
            
            if (tv != null)
              tv.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView)trackInfoView.findViewById(R.id.album_text);

          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            
            if (line != null)
              line.setVisibility(View.VISIBLE);
            
            if (tv != null)
            {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            
            if (line != null)
              line.setVisibility(View.GONE);
            
            if (tv != null)
              tv.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView)trackInfoView.findViewById(R.id.year_text);

          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            
            if (line != null)
              line.setVisibility(View.VISIBLE);
            
            if (tv != null)
            {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            
            if (line != null)
              line.setVisibility(View.GONE);
            
            if (tv != null)
              tv.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            
            if (line != null)
              line.setVisibility(View.VISIBLE);
            
            if (tv != null)
            {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            
            if (line != null)
              line.setVisibility(View.GONE);
            
            if (tv != null)
              tv.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView)trackInfoView.findViewById(R.id.description_text);

          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            
            if (line != null)
              line.setVisibility(View.VISIBLE);
            
            if (tv != null)
            {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);
            
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

              // The scroll is posted so it runs after the description text has been laid out;
              // before layout there is no height to scroll into.
              if (scrollView != null)
              {
                scrollView.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            
            if (line != null)
              line.setVisibility(View.GONE);
            
            if (tv != null)
              tv.setVisibility(View.GONE);
          }
        }
        break;
      case 3:
        {
          // Local copy captured by the callbacks below, since the field may be cleared before they
          // run.
          final AudioItem pendingItem = this.pendingItem;

          // Nothing to fetch, for example after recreation without a saved item; the dialog is
          // removed in a posted runnable rather than while it is being prepared.
          if (pendingItem == null)
          {
            if (handler != null)
            {
              handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  removeDialog(3);
                }
              });
            }
          }
          else if (pendingItem.type.isLiveStream())
          {
            // Live stream: fetch its info unless the same URL returned nothing last time, in which
            // case the empty info is shown at once.
            if (isNewBadHtml(pendingItem.url))
            {
              this.pendingItem = pendingItem;
              
              TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
              {
                public void onTrackInfoReady(TrackInfo2 trackInfo)
                {
                  showTrackInfo(pendingItem, trackInfo);
                }

                public void onTrackInfoFailed()
                {
                  showTrackInfo(pendingItem, TrackInfo2.empty());
                }
              };
              
              TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(callback);
              this.metadataTask = fetchTask;
              fetchTask.execute(new String[] { pendingItem.url });
            }
            else
              showTrackInfo(pendingItem, TrackInfo2.empty());
          }
          else
          {
            this.pendingItem = pendingItem;
            
            TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
            {
              public void onTrackInfoReady(TrackInfo2 trackInfo)
              {
                showTrackInfo(pendingItem, trackInfo);
              }

              public void onTrackInfoFailed()
              {
                showTrackInfo(pendingItem, TrackInfo2.empty());
              }
            };
            
            boolean callbackExecuted = false;
            
            // Assets are opened relative to the playlist's audioFolder when it is set; a track
            // that is not an asset goes to StreamInfoTask with its URL.
            if (pendingItem.isAsset())
            {
              AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
              metadataTask = assetInfoTask;
              
              AssetFileDescriptor afd;
              
              try
              {
                String path = pendingItem.url;
                String assetDir = playlist != null ? playlist.audioFolder : null;
                
                if (assetDir != null && !"".equals(assetDir))
                  path = assetDir + "/" + path;
                
                afd = getAssets().openFd(path);
              }
              catch (IOException exception)
              {
                exception.printStackTrace();
                afd = null;
              }
              
              if (afd != null)
              {
                // Kept so the progress dialog's cancel listener can close it.
                metadataFd = afd;
                assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                callbackExecuted = true;
              }
            }
            else
            {
              StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
              metadataTask = streamInfoTask;
              streamInfoTask.execute(new String[] { pendingItem.url });
              callbackExecuted = true;
            }
            
            // The asset failed to open: clear the fetch state and show the dialog with title and
            // description only.
            if (!callbackExecuted)
            {
              // The asset could not be opened
              metadataTask = null;
              this.pendingItem = null;
              
              if (handler != null)
              {
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    showTrackInfo(pendingItem, TrackInfo2.empty());
                  }
                });
              }
            }
          }
        }

        break;
      }
    }
  
  public void onClick(View v)
  {
    if (v != null)
    {
      int id = v.getId();

      if (id == R.id.play)
      {
        // Play hands the shown playlist to the service and plays its current row, or row 0 with no
        // playlist; with no service the tap does nothing.
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          final Intent intent = new Intent(audioService.getPlayAction(),
              null,
              Audio516049.this,
              audioService.getClass());
          int index = (playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", index);
          intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(),
                                  null,
                                  Audio516049.this,
                                  audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(),
                                  null,
                                  Audio516049.this,
                                  audioService.getClass()));
      }
      else if (id == R.id.indicator_shuffle)
      {
        // The shuffle button toggles between sequential and shuffle.
        Playlist.ShuffleMode mode = getShuffleMode();

        if (mode == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
        // mode.
        Playlist.RepeatMode mode = getRepeatMode();
        
        switch (mode)
        {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        }
      }
      else if (id == R.id.prev)
      {
        // Previous and next go to the service only when it plays this playlist; otherwise they
        // just move the shown playlist's selection and redraw the rows, without starting playback.
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(),
                                  null,
                                  Audio516049.this,
                                  audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(audioService.getNextAction(),
                                  null,
                                  Audio516049.this,
                                  audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Decodes the row menu: the group id selects the action and the item id is the row position.
   * Item id -1 goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    
    if (itemId == -1)
      return super.onContextItemSelected(item);
    
    AudioItem audioItem;
    Playlist pl;
    final int groupId = item.getGroupId();
    
    switch (groupId)
    {
    // Sound groups 1 to 3 first make sure system settings can be written, then go through the
    // storage permission in setAudioWithPermission. If the matching allowed flag is off, the break
    // still ends in the true return at the bottom.
    case 1:
      if (ringtoneAllowed)
      {
        if (canWriteSettings())
          setAudioWithPermission(1, itemId);
        else
          requestWriteSettingsPermission(1, itemId);

        return true;
      }
      
      break;
    case 2:
      if (notificationAllowed)
      {
        if (canWriteSettings())
          setAudioWithPermission(2, itemId);
        else
          requestWriteSettingsPermission(2, itemId);

        return true;
      }
      
      break;
    case 3:
      if (alarmAllowed)
      {
        if (canWriteSettings())
          setAudioWithPermission(3, itemId);
        else
          requestWriteSettingsPermission(3, itemId);

        return true;
      }
      
      break;
    // Share builds the row's text with getNowPlayingText, or names the app when that is empty, and
    // returns true after the send intent starts; error toasts fall through to the true return.
    case 4:
      if (shareAllowed)
      {
        int errorMessage = 0;
        Intent sendIntent = null;
        
        if (playlist != null)
        {
          audioItem = playlist.getItem(itemId);
          
          if (audioItem != null)
          {
            String message = getNowPlayingText(audioItem);
            
            if (message.length() == 0)
              message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

            sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
          }
          else
            errorMessage = R.string.error_could_not_get_selected_item;
        }
        else
          errorMessage = R.string.error_no_playlist;
        
        if (errorMessage != 0)
          Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        
        if (sendIntent != null)
        {
          startActivity(sendIntent);
          return true;
        }
      }
      
      break;
    // Track info: storing the row as pendingItem and showing dialog 3 makes onPrepareDialog start
    // the fetch.
    case 6:
      pl = playlist;
      
      if (pl != null)
      {
        audioItem = pl.getItem(itemId);
        
        if (audioItem != null)
        {
          boolean isLiveStream = audioItem.type.isLiveStream();
          pendingItem = audioItem;
          showDialog(3);
        }
      }

      return true;
      
    // Groups 11 to 19 are cache and playback actions for one row; most return directly, and the
    // ones that break continue to the common true return.
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
      switch (groupId)
      {
      // Download with autoplay, for cacheable non-live rows: builds a PLAY intent for AudioService
      // naming the row, playlist id, manager prefix, title and a PendingIntent that reloads the
      // stored playlist, then wraps it in a PendingIntent under a fresh IdGenerator request code
      // so separate requests stay distinct. The download goes to the bound cache service or,
      // unbound, through a DOWNLOAD intent carrying that PendingIntent.
      case 11:
        pl = playlist;
        
        if (pl != null)
        {
          audioItem = pl.getItem(itemId);
          
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
          {
            final int notificationId = IdGenerator.next();
            Playlist playlist = pl;
            String title = audioItem.title;
            final Intent autoplayIntent = new Intent("com.mivorio.dev821064.app954568.audio.action.PLAY",
                               null,
                               this,
                               AudioService.class);
          
            autoplayIntent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", itemId);
            autoplayIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
            
            if (playlist != null)
              autoplayIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_ID", playlist.id);
            
            autoplayIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX", Audio516049_PlaylistManager.getActionPrefix());
            
            if (title != null && !title.isEmpty())
              autoplayIntent.putExtra("com.mivorio.dev821064.app954568.extra.TITLE", title);
            
            final Intent loadIntent = Audio516049_PlaylistManager.createLoadIntent(this, "Audio516049_playlist.json");
            autoplayIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            
            final PendingIntent autoplayPi = PendingIntent.getService(this, notificationId, autoplayIntent, 0);
            
            if (autoplayPi != null)
            {
              if (audioCacheService != null)
                audioCacheService.download(audioItem.url, false, true, autoplayPi);
              else
              {
                Intent intent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
                intent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT", autoplayPi);
                startService(intent);
              }
              
              break;
            }
            
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        
        return true;
      // Plain download without autoplay, for cacheable non-live rows, through the bound service or
      // a DOWNLOAD intent.
      case 12:
        pl = playlist;
        
        if (pl != null)
        {
          audioItem = pl.getItem(itemId);
          
          if (audioItem != null)
          {
            if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
            {
              if (audioCacheService != null)
                audioCacheService.download(audioItem.url);
              else
              {
                Intent intent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
                intent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
        
        return true;
      // Cancelling needs the bound cache service; when unbound the request is ignored.
      case 13:
        if (playlist != null)
        {
          if (audioCacheService != null)
          {
            AudioItem _audioItem = playlist.getItem(itemId);
            
            if (_audioItem != null)
              audioCacheService.cancelDownload(_audioItem.url);
          }
        }
        
        return true;
      // Deletes the cached copy of the row through the bound service or a DELETE intent.
      case 19:
        pl = playlist;
        
        if (pl != null)
        {
          audioItem = pl.getItem(itemId);
          
          if (audioItem != null)
          {
            if (audioCacheService != null)
              audioCacheService.deleteCache(audioItem.url);
            else
            {
              Intent intent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DELETE",
                null,
                getApplicationContext(),
                AudioCacheService.class);
              intent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
              startService(intent);
            }
          }
        }
        
        return true;
      // Both groups play the row.
      case 14:
      case 15:
        playTrack(itemId);
        break;
      // Pause acts only when the row is the service's current track of this same playlist.
      case 16:
        if (audioService != null && playlist != null)
        {
          boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
          
          if (isCurrentTrack)
          {
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);
            final Intent intent = new Intent(audioService.getPauseAction(),
                                       null,
                                       Audio516049.this,
                                       audioService.getClass());
            startService(intent);
          }
        }
        return true;
      // Stop has the same current-track condition as pause.
      case 17:
        if (audioService != null && playlist != null)
        {
          boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

          if (isCurrentTrack)
          {
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);
            final Intent intent = new Intent(audioService.getStopAction(),
                                       null,
                                       Audio516049.this,
                                       audioService.getClass());
            startService(intent);
          }
        }
        return true;
      // Restart: for the current track the service seeks to 0; for any row the saved progress
      // under its item key is reset in the cache service when bound. The list is redrawn whenever
      // something was reset.
      case 18:
        if (audioService != null && playlist != null)
        {
          boolean isPlaying;
          
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
          {
            isPlaying = true;
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);
          
            audioService.seekTo(0);
          
            if (audioCacheService != null)
              audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
          }
          else
          {
            if (audioCacheService != null)
            {
              audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
              isPlaying = true;
            }
            else
              isPlaying = false;
          }
          
          if (isPlaying)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        
        return true;
      }
      
      getEventName();
      getActivityTitleForAnalytics();
      
      return true;
    default:
      return super.onContextItemSelected(item);
    }
    
    return true;
  }

  /**
   * Marks a configuration change; onPause clears the flag again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the dialog and title state under the keys onCreate reads; the info scroll offset is
   * taken from the live dialog while it is showing.
   */
  @Override
    public void onSaveInstanceState(Bundle outState)
    {
      super.onSaveInstanceState(outState);
      
      AudioItem pendingItem = this.pendingItem;
      
      if (pendingItem != null)
        outState.putParcelable("GettingTrackInfo", pendingItem);

      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      
      if (showingTrackInfo && trackInfoView != null)
      {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);

        if (scrollView != null)
        {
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
      outState.putBoolean("StartProgressWhenActionReady", progressPending);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
    }

  /**
   * Reads the player type preference, binds AudioService with the START action unless a bind is
   * done or in flight, binds the cache service, registers the three local receivers and refreshes
   * the controls.
   */
  @Override
    protected void onStart()
  {
    super.onStart();
    streamType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev821064.app954568.audio.action.START",
                                 null,
                                 this,
                                 AudioService.class);
      intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound alongside, so the cache actions of the row menu reach it.
    if (!cacheBound)
    {
      cacheBound = bindService(new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class),
          cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // These receivers are registered with LocalBroadcastManager, so only broadcasts sent through
    // it within this process reach them.
    if (serviceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev821064.app954568.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      serviceReceiver = new AudioServiceReceiver();

      if (serviceReceiver != null)
        localBroadcast.registerReceiver(serviceReceiver, intentFilter);
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null)
        localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
    }

    if (playlistReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev821064.app954568.Audio516049.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev821064.app954568.Audio516049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev821064.app954568.Audio516049.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev821064.app954568.Audio516049.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev821064.app954568.Audio516049.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null)
        localBroadcast.registerReceiver(playlistReceiver, intentFilter);
    }
    
    updateControls();
  }

  /**
   * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the cache pass, unbinds both services, unregisters the receivers, stops
   * blinking and the spinner, and drops the cached title and seek bar views so the progress
   * updater stops and later calls look them up again.
   */
  @Override
    protected void onStop()
    {
      super.onStop();
      
      if (playlistExpandable)
      {
        if (!Audio516049_PlaylistManager.isSavingOrExpanding(this))
          savePlaylist();
      }
      
      if (cacheSyncTask != null)
      {
        cacheSyncTask.cancel(true);
        cacheSyncTask = null;
      }

      if (serviceBound || serviceBinding)
      {
        unbindService(serviceConnection);
        serviceBound = false;
        serviceBinding = false;
      }
      if (cacheBound)
      {
        unbindService(cacheConnection);
        cacheBound = false;
      }
      
      if (serviceReceiver != null)
      {
        localBroadcast.unregisterReceiver(serviceReceiver);
        serviceReceiver = null;
      }
      
      if (ringtoneReceiver != null)
      {
        localBroadcast.unregisterReceiver(ringtoneReceiver);
        ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
        localBroadcast.unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
      }

      stopBlink();

      titleView = null;
      seekBar = null;
      
      stopRefreshAnimation();
  }
  
    /**
     * Started when this playlist is paused and stopped by stopBlink; each tick toggles the current
     * time text between visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
      public void run()
      {
        if (currentTimeView == null)
          return;

        if (blinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);

        blinkVisible = !blinkVisible;
      }
    });

  @Override
    protected void onUserLeaveHint()
    {
    }
  
  /**
   * Supplies the audio_main layout to the superclass; the view lookups in onCreate after
   * super.onCreate depend on it.
   */
  @Override
    protected void setContentView()
    {
      setContentView(R.layout.audio_main);
    }
}
