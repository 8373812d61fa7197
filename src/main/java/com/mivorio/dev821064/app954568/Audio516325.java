/*
 * Shows a playlist of audio tracks in a RecyclerView under a control bar (play, pause, previous,
 * next, shuffle, repeat, seek bar), and drives playback by binding to AudioService and sending it
 * intents. Loading, expanding and saving the playlist is handed to the Audio516325_PlaylistManager
 * service, whose results come back as local broadcasts to PlaylistManagerReceiver, while player
 * state changes come back to AudioServiceReceiver. A second bound AudioCacheService keeps records
 * of downloaded copies that the row context menu and CacheSyncTask act on. Shuffle and repeat
 * modes persist in the PREFS_NAME preferences. onStart binds both services and registers the
 * receivers, and onStop undoes all of it, so audioService, cached views and receivers may be null
 * outside that window.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and its own item-click and
 * context-menu listener for PlaylistAdapter, which updateRecyclerView creates with this in all
 * three roles.
 */
public class Audio516325 extends MivorioActivity implements View.OnClickListener,
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * Assigned in onCreate; several handlers call recyclerView.getAdapter() without a null check,
     * so they rely on onCreate having run first.
     */
    protected RecyclerView  recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver is created and registered with localBroadcastManager in onStart and
     * unregistered and set back to null in onStop; the null checks in onStart keep a receiver from
     * being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * A named preferences file, separate from the per-activity file returned by getPreferences,
     * which holds only the shuffle and repeat modes.
     */
    private static final String PREFS_NAME = "com.mivorio.dev821064.app954568.AudioActivity";

    // Settings
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both mode keys store an enum constant's name(), read back with valueOf in getShuffleMode and
     * getRepeatMode.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Passed to the playlist manager for every LOAD, EXPAND and SAVE request and to its
     * createLoadIntent, so all of them read and write one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio516325_playlist.json";
    /**
     * CACHE_FILENAME is selected as the cache service's file when it connects, then the
     * OLD_CACHE_FILENAME records are merged into it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String OLD_CACHE_FILENAME = "Audio516325_cache.dat";

    /**
     * Keys for the saved-instance Bundle, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private boolean retainingInstance;
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction holds; progressWhenActionReady
     * records a request to show refresh progress made before that item existed.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenActionReady;

    /**
     * The activity's own playlist; it may be replaced by the manager's loaded or expanded playlist
     * or by the service's instance when onServiceConnected finds both are the same list.
     */
    private Playlist playlist;
    /**
     * Mirrors the text last given to setTrackTitle, even when the view is missing, and is saved
     * across recreation; code compares it with R.string.no_track to decide whether a title may be
     * overwritten.
     */
    private String statusText;

    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM  = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR   = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Root view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is meant to be visible; saved and restored so the dialog
     * content survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the dialog's ScrollView, restored after layout in onPrepareDialog
     * and reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the fields onPrepareDialog renders; a null or empty string hides
     * its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is pending, and it is parcelled
     * into the saved state so a recreated activity knows one was wanted.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Asset descriptor handed to AssetInfoTask; the progress dialog's cancel listener closes it
     * and clears the field.
     */
    AssetFileDescriptor trackInfoFd;
    /**
     * URL of the last live stream whose info fetch failed; volatile so a write made on another
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId and share text
     * uses it as the fallback app name.
     */
    int appInfoValue = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Builds share text as title, then album, artist and year in parentheses, then the web URL.
     * Example: title "Song", album "A", no artist, year "1999", no web URL gives "Song (A, 1999)";
     * with a web URL it becomes "Song (A, 1999)" plus a space and item.url. With no title the URL
     * alone is used. The result is wrapped in R.string.listening_to, so a null item or an item
     * with neither title nor URL returns "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;

                // The third part comes from item.year even though the local is named
                // trackContributors.
                String trackContributors = item.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasContributors = trackContributors != null && trackContributors.length() > 0;

                // Parentheses are added only when at least one of the three parts is non-empty,
                // and parts are comma-joined in album, artist, year order.
                if (hasAlbum || hasArtist || hasContributors) {
                    trackTitle += " (";

                    if (hasAlbum) {
                        trackTitle += trackAlbum;

                        if (hasArtist) {
                            trackTitle += ", " + trackArtist;
                        }
                        if (hasContributors) {
                            trackTitle += ", " + trackContributors;
                        }
                    } else if (hasArtist) {
                        trackTitle += trackArtist;

                        if (hasContributors) {
                            trackTitle += ", " + trackContributors;
                        }
                    } else if (hasContributors) {
                        trackTitle += trackContributors;
                    }

                    trackTitle += ")";
                }

                if (item.hasWebUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.url;
                }

                nowPlayingText = trackTitle;
            } else {
                String audioUrl = item.url;
                if (audioUrl != null && audioUrl.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }
        // The result is wrapped in R.string.listening_to; empty text stays empty.
        String strAppName = nowPlayingText.length() > 0
                ? getString(R.string.listening_to, nowPlayingText) : "";

        return strAppName;
    }

    /**
     * Sets a track as ringtone (code 1), notification sound (2) or alarm sound (3) once
     * WRITE_EXTERNAL_STORAGE is granted. The code and track index are stored in the pending fields
     * first, because the asynchronous permission result only carries the code. If permission is
     * already granted the sound is set at once and the pending state cleared; otherwise the user
     * is asked, after a rationale dialog when the platform says one is due.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // One listener serves both dialog buttons and branches on the button constant;
                // only the positive button keeps the pending values and issues the real request.
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode, not the parameter, because this runs
                                // later from the dialog; the outcome arrives in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio516325.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        positiveListener, cancelListener);
            } else {
                // Without a rationale the request goes straight out; onRequestPermissionsResult
                // maps the same code back to a ringtone type.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Codes map to RingtoneManager types in the same order as the context-menu groups 1, 2
            // and 3.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clearing here keeps onActivityResult or a later permission result from setting the
            // sound again.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * From API 23 (M) modifying system settings needs the user-granted Settings.System.canWrite
     * permission; earlier versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev821064.app954568.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
   }

   /**
    * -1 in both fields means no ringtone request is in progress; every path that ends a request
    * resets both together.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;

   /**
    * Both buttons share clickListener, which tells them apart by the button argument; the cancel
    * listener covers back-press and outside-touch dismissal.
    */
   private void showPermissionDialog(String message,
           DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
       new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
               .setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Explains, then opens the system screen for this package to grant write-settings access, using
    * request code 50. The pending code and index stay stored while that screen is open so
    * onActivityResult can continue with the storage permission step; declining or cancelling
    * clears them.
    */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
       pendingRequestCode = requestCode;
       pendingTrackIndex = trackIndex;

       DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int button) {
               switch (button) {
                   case DialogInterface.BUTTON_NEGATIVE:
                       pendingRequestCode = -1;
                       pendingTrackIndex = -1;
                       break;

                   case DialogInterface.BUTTON_POSITIVE:
                       // This action string is the platform's manage-write-settings screen, and
                       // the package: URI opens it for this app directly.
                       Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                       intent.setData(Uri.parse("package:" + "com.mivorio.dev821064.app954568"));
                       startActivityForResult(intent, 50);
                       break;

                   default:
                       pendingRequestCode = -1;
                       pendingTrackIndex = -1;
                       break;
               }
           }
       };

       DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
           @Override
           public void onCancel(DialogInterface dialog) {
               pendingRequestCode = -1;
               pendingTrackIndex = -1;
           }
       };

       showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
   }

   /**
    * For request code 50 the grant is re-checked with canWriteSettings instead of trusting
    * resultCode. Granted with a stored request, the flow continues into
    * requestStoragePermissionThenSet; not granted, the pending request is dropped. Other codes go
    * only to the superclass.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       if (requestCode == 50) {
           if (canWriteSettings()) {
               if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                   requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
               }
           } else {
                   pendingRequestCode = -1;
                   pendingTrackIndex = -1;
           }
       }

       super.onActivityResult(requestCode, resultCode, data);
    }

   /**
    * Codes 1, 2 and 3 come from requestStoragePermissionThenSet; the track index comes from
    * pendingTrackIndex since the callback carries only the code. A denied or cancelled request
    * (empty arrays) sets nothing.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                       String permissions[], int[] grantResults) {
       switch (requestCode) {
           case 1:
           {
               // If request is cancelled, the result arrays are empty.
               if (grantResults.length > 0
                       && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
               }
               break;
           }

           case 2:
           {
               if (grantResults.length > 0
                       && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
               }
               break;
           }

           case 3:
           {
               if (grantResults.length > 0
                       && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
               }
               break;
           }

           default:
           {
               super.onRequestPermissionsResult(requestCode, permissions, grantResults);
           }
       }
       // The pending state is cleared after every result, including codes passed to the
       // superclass.
       pendingRequestCode = -1;
       pendingTrackIndex = -1;
   }

   /**
    * Asks the manager service to load PLAYLIST_FILENAME, passing maxAge as milliseconds; onCreate
    * passes 0 when track info is needed and 24 hours (86,400,000 ms) otherwise. The outcome
    * returns as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the
    * playlist from resources.
    */
   private void loadPlaylistWithMaxAge(long maxAge) {
       Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516325.PlaylistManager.action.LOAD", null,
               this, Audio516325_PlaylistManager.class);
           intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
           intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
           startService(intent);
   }

   /**
    * True when Playlist.resourcesLoaded accepts the track types and files arrays; it decides
    * whether the playlist goes through the manager service (load, expand, save) or is built
    * directly in onCreate.
    */
   private boolean playlistIsExpandable;
   /**
    * When true, the first of updateRecyclerView and onServiceConnected to see both a playlist and
    * a service plays track 0, then clears it.
    */
   private boolean startPlaybackOnLoad;

   private static final String STARTED_FROM_NOTFICATION = "fromNotification";
   /**
    * Intent extra naming the track to play on launch; read only on a fresh start so recreation
    * does not replay it.
    */
   private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

   /**
    * Reconciles cache-service records with the cache settings and the player for each playlist
    * item on a background thread, and reports whether any row needs redrawing. The activity field
    * must be set before execute, since doInBackground dereferences it. onStop cancels the task,
    * and the loops check isCancelled on each item.
    */
   final class CacheSyncTask extends AsyncTask {
       Audio516325 activity;

       @Override
       protected void onCancelled () {
       }

       @Override
       protected Object doInBackground(Object[] params) {
           boolean updateRecyclerView = false;

           Playlist playlist = activity.playlist;
           if (playlist != null && activity.audioCacheService != null) {
               // Both settings are read once per run, so a change made mid-run takes effect on the
               // next run.
               boolean keepFiles = CacheSettings.isAutoCacheEnabled();
               boolean downloadQueuedItems = CacheSettings.isFetchQueuedEnabled();

               if (activity.audioService != null) {
                   // When this playlist is not the service's, the current item is
                   // AudioItem.empty(), so the isSameTrack test below matches no real item.
                   boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                   AudioItem currentAudioItem = isCurrentPlaylist
                           ? activity.audioService.getCurrentItem() : AudioItem.empty();
                   int count = activity.playlist.size();
                   for (int i = 0; i < count && !isCancelled(); ++i) {
                       AudioItem item = activity.playlist.getItem(i);
                       if (item != null) {
                           String audioUrl = item.url;
                           boolean isCurrentItem = item.isSameTrack(currentAudioItem);

                           // First adjust any old cache items to deal with changed settings
                           if (activity.audioCacheService.isTracked(audioUrl)) {
                               CacheItem ci = activity.audioCacheService.getItem(audioUrl);
                               if (ci.downloaded) {
                                   boolean keepFile = keepFiles && activity.isCachedFileAvailable(ci.fileName);

                                   if (!keepFile) {
                                       activity.audioCacheService.setDownloaded(audioUrl, false);
                                       updateRecyclerView = true;
                                   }
                               } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                   boolean keepFile = keepFiles && activity.isCachedFileAvailable(ci.fileName);

                                   if (keepFile) {
                                       activity.audioCacheService.setDownloaded(audioUrl, true);
                                   } else {
                                       activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                   }
                                   updateRecyclerView = true;
                               }

                               // QUEUED items are downloaded when fetch-queued is on, except
                               // non-cacheable items and live streams; PLAYING or STREAMING marks
                               // on any item that is not the service's current item become
                               // STOPPED.
                               CacheItem.CacheState cacheState = ci.state;

                               if (downloadQueuedItems && cacheState == CacheItem.CacheState.QUEUED) {
                                   if (item.isCacheable() && !item.type.isLiveStream()) {
                                       activity.audioCacheService.download(item.url);
                                   }
                               } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                       && (!isCurrentPlaylist || !isCurrentItem)) {
                                   activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                   updateRecyclerView = true;
                               }
                           }

                           // Bring the current item's cache state in line with the player
                           if (isCurrentPlaylist && isCurrentItem) {
                               if (activity.audioService.isPlaying()) {
                                   boolean isStreaming = activity.audioService.isStreaming();
                                   activity.audioCacheService.setStatus(audioUrl,
                                           isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                   updateRecyclerView = true;
                               } else if (activity.audioService.isPaused()) {
                                   activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                   updateRecyclerView = true;
                               }
                           }
                       }
                   }
               } else {
                   int count = activity.playlist.size();
                   for (int i = 0; i < count && !isCancelled(); ++i) {
                       AudioItem item = activity.playlist.getItem(i);
                       if (item != null) {
                           String audioUrl = item.url;
                           if (activity.audioCacheService.isTracked(audioUrl)) {
                               CacheItem ci = activity.audioCacheService.getItem(audioUrl);
                               if (ci.downloaded) {
                                   boolean keepFile = keepFiles && activity.isCachedFileAvailable(ci.fileName);

                                   if (keepFile) {
                                       continue;
                                   }
                                   activity.audioCacheService.setDownloaded(audioUrl, false);
                               } else {
                                   if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                       continue;
                                   }
                                   boolean keepFile = keepFiles && activity.isCachedFileAvailable(ci.fileName);

                                   if (keepFile) {
                                       activity.audioCacheService.setDownloaded(audioUrl, true);
                                   } else {
                                       activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                   }
                               }
                               updateRecyclerView = true;
                           }
                       }
                   }
               }
           } else if (activity.playlist != null) {
               AudioCacheService service = activity.audioCacheService;
           }
           // Boxed because the raw AsyncTask passes results as Object; onPostExecute unboxes it.
           return new Boolean(updateRecyclerView);
       }

       @Override
       protected void onPostExecute(Object result) {
           boolean updateRecyclerView = ((Boolean)result).booleanValue();
           if (!isCancelled() && updateRecyclerView && activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null) {
                   adapter.notifyDataSetChanged();
               }
           }
       }
   }

   /**
    * Cancelled and cleared in onStop.
    */
   private CacheSyncTask cacheTask;

   /**
    * A cached file counts only with a bound cache service and a non-empty name that resolves
    * through getCachePath to an existing file; null or empty names give false.
    */
   private boolean isCachedFileAvailable(String fileName) {
       return audioCacheService != null && fileName != null && fileName.length() > 0
               && new File(audioCacheService.getCachePath(fileName)).exists();
   }

   /**
    * Handles the manager's broadcasts: LOADED and EXPANDED install the manager's current playlist,
    * NOT_LOADED falls back to expanding from resources, and ERROR_EXPANDING ends the refresh
    * progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           if ("com.mivorio.dev821064.app954568.Audio516325.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                   // Computed before the field is replaced, because it compares the service's
                   // playlist with the old one; a service with no playlist also counts as current.
                   boolean isCurrentPlaylist = audioService != null
                                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
               Playlist.RepeatMode repeatMode = getRepeatMode();
               Playlist.ShuffleMode shuffleMode = getShuffleMode();

               Playlist newPlaylist = Audio516325_PlaylistManager.getCurrentPlaylist();
               if (newPlaylist != null) {
                   // The loaded playlist takes the shuffle and repeat modes from preferences,
                   // overriding whatever it carried.
                   playlist = newPlaylist;
                   playlist.repeatMode = repeatMode;
                   playlist.shuffleMode = shuffleMode;

                   // Order matters: the service playlist is reconciled first, then the list and
                   // indicators are redrawn, then the playlist is written back through the
                   // manager's SAVE action.
                   syncServicePlaylist(playlist);
                   updateRecyclerView();
                   updateShuffleIndicator(getShuffleMode());
                   updateRepeatIndicator(getRepeatMode());
                   savePlaylistToFile();

                   if (isCurrentPlaylist) {
                       audioService.setPlaylist(playlist);
                       audioService.resumePosition = 0;
                   }

                   refreshPlaybackUi();

                   // If the service is paused on this playlist, the current-time field starts
                   // blinking as it does for a Paused broadcast.
                   if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                       if (blinkTimer != null) {
                           blinkTimer.start();
                       }
                   }
               }
            } else if ("com.mivorio.dev821064.app954568.Audio516325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev821064.app954568.Audio516325.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                   boolean isCurrentPlaylist = audioService != null &&
                                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
               Playlist.RepeatMode repeatMode = getRepeatMode();
               Playlist.ShuffleMode shuffleMode = getShuffleMode();

               Playlist newPlaylist = Audio516325_PlaylistManager.getCurrentPlaylist();
               if (newPlaylist != null) {
                   playlist = newPlaylist;
                   playlist.repeatMode = repeatMode;
                       playlist.shuffleMode = shuffleMode;

                   syncServicePlaylist(playlist);
                   updateRecyclerView();
                   updateShuffleIndicator(getShuffleMode());
                   updateRepeatIndicator(getRepeatMode());

                   if (isCurrentPlaylist) {
                       audioService.setPlaylist(playlist);
                       audioService.resumePosition = 0;
                   }
               }

               stopRefreshProgress();
            } else if ("com.mivorio.dev821064.app954568.Audio516325.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev821064.app954568.Audio516325.PlaylistManager.broadcast.ERROR".equals(action)) {
               // Retrieve the status
               String statusString = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS");
               if (statusString != null) {
                       // valueOf throws IllegalArgumentException for a name that is not a
                       // PlaylistStatus constant.
                       PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                       switch (status) {
                           case ERROR_SAVING:
                           case ERROR_LOADING:
                               break;
                           case ERROR_EXPANDING:
                               stopRefreshProgress();
                               break;
                           default:
                               break;
                       }
                   }
            }
       }
    }

    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;

   /**
    * Hands newPlaylist to the bound service while keeping the service's place in it. If the
    * service's playlist differs in content from the field playlist and is a different list from
    * newPlaylist, the service keeps its own. Otherwise the service's current item is located in
    * newPlaylist, first by its current index, then by item, then by URL, and that index and the
    * playback state are copied before the handover. Example: service index 3 no longer holds the
    * current item, which is found at 5 in newPlaylist, so newPlaylist's current index becomes 5.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
       if (audioService != null && newPlaylist != null) {
           Playlist servicePlaylist = audioService.getPlaylist();
           if (servicePlaylist != null) {
               Playlist.refreshState();
               if (!servicePlaylist.isEqualTo(playlist)) {
                   if (!servicePlaylist.isSameAs(newPlaylist)) {
                       // Returning here skips setPlaylist entirely, so the service continues on
                       // its own playlist.
                       return;
                   }
                   // Find the service's current item in the new playlist
                   int index = servicePlaylist.getCurrentIndex();
                   if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                       AudioItem currentItem = audioService.getCurrentItem();
                       if (currentItem != null) {
                           index = newPlaylist.indexOf(currentItem);
                           if (index == -1) {
                               index = newPlaylist.indexOfUrl(currentItem.url);
                           }
                       } else {
                           index = -1;
                       }
                   }
                   // An index of -1 or out of range leaves newPlaylist's current index as it was.
                   if (newPlaylist.isValidIndex(index)) {
                       newPlaylist.setCurrentIndex(index);
                   }
               }
               newPlaylist.playerState = audioService.getPlaybackState();
           }
           // A service with no playlist also reaches this point and receives newPlaylist directly.
           audioService.setPlaylist(newPlaylist);
           audioService.resumePosition = 0;
       }
   }

   /**
    * Rebuilds the playlist from resources through the manager: a PlaylistExpander carrying the
    * persisted modes and this class as owner is built and registered with setCurrentPlaylist
    * before the EXPAND intent names the files, titles, descriptions and types arrays. The manager
    * saves after expanding, and the refresh indicator runs until PLAYLIST_EXPANDED or an
    * ERROR_EXPANDING broadcast stops it.
    */
   private void expandPlaylist() {
       Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516325.PlaylistManager.action.EXPAND", null,
                                getApplicationContext(), Audio516325_PlaylistManager.class);

       Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
       builder.prefix = "Audio516325/playlist_954568_821064_516325";
       builder.source = Playlist.PlaylistSource.AUTOMATIC;
       builder.shuffleMode = getShuffleMode();
       builder.repeatMode = getRepeatMode();
       builder.ownerClassName = getClass().getName();

       Audio516325_PlaylistManager.setCurrentPlaylist(builder.build());

       intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516325_track_files);
       intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516325_track_titles);
       intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516325_track_descriptions);
       intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516325_track_types);
       intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
       intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
       startService(intent);

           startRefreshProgress();
    }

   /**
    * Shows the current playlist and restores the saved scroll row. The first call creates the
    * adapter; later calls swap its playlist. If both playlist and service exist, it also performs
    * a deferred autoplay: autoPlayTrack when set, else track 0 when startPlaybackOnLoad is set;
    * otherwise those wait for onServiceConnected.
    */
   private void updateRecyclerView() {
       if (recyclerView == null) {
           return;
       }

       if (recyclerView.getAdapter() == null) {
           recyclerView.setAdapter(new PlaylistAdapter(
                   this, this, this, playlist,
                   R.layout.audio_list_row_audio516325));
       } else {
           PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
           if (adapter != null) {
               adapter.setPlaylist(playlist);
           }
       }

       SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
       if (prefs != null) {
           // "listIndex" in the per-activity preferences is written by savePosition; 0 scrolls to
           // the top.
           int listIndex = prefs.getInt("listIndex", 0);
           if (layoutManager != null) {
               layoutManager.scrollToPosition(listIndex);
           }
       }

       if (playlist != null && audioService != null) {
           if (autoPlayTrack >= 0) {
               boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
               // && binds tighter: playback starts when the service is stopped, or paused on a
               // different playlist; playing anything, or paused on this playlist, is left alone.
               if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                   playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
           } else {
               if (!startPlaybackOnLoad) {
                   return;
               }
               boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
               if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                   playTrack(0);
               }
           }
           startPlaybackOnLoad = false;
       }
   }

   /**
    * SHUFFLE only tints the current icon with activeColor; SEQUENTIAL and any other mode reset the
    * shuffle icon with the inactive tint.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
       ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
       if (shuffleIndicator != null) {
           switch (shuffleMode) {
               case SEQUENTIAL:
                   shuffleIndicator.setImageDrawable(getResources().getDrawable(
                       R.drawable.ic_shuffle_black_24dp));
                   shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                   break;

               case SHUFFLE:
                   shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                   break;

               default:
                   shuffleIndicator.setImageDrawable(getResources().getDrawable(
                       R.drawable.ic_shuffle_black_24dp));
                   shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                   break;
           }
       }
   }

   /**
    * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain repeat icon, both
    * tinted active; OFF and anything else show the plain icon with the inactive tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
       ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
       if (repeatIndicator != null) {
           switch (repeatMode) {
               case OFF:
                   repeatIndicator.setImageDrawable(getResources().getDrawable(
                       R.drawable.ic_repeat_black_24dp));
                   repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                   break;

               case ONE_TRACK:
                   repeatIndicator.setImageDrawable(getResources().getDrawable(
                       R.drawable.ic_repeat_one_black_24dp));
                   repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                   break;

               case ALL_TRACKS:
                   repeatIndicator.setImageDrawable(getResources().getDrawable(
                       R.drawable.ic_repeat_black_24dp));
                   repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                   repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                   break;

               default:
                   repeatIndicator.setImageDrawable(getResources().getDrawable(
                       R.drawable.ic_repeat_black_24dp));
                   repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                   break;
           }
       }
   }

   /**
    * Applies the mode to the activity playlist and to the service's playlist, shuffling each when
    * SHUFFLE. The service's list is shuffled only when it does not share order with the
    * activity's, so one shuffle covers both when they share. The mode is then shown, persisted
    * with a synchronous commit, and toasted when message is non-empty.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
       if (playlist != null) {
           playlist.shuffleMode = shuffleMode;
           if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
               playlist.shuffle();
           }
       }

       Playlist p = null;

       if (audioService != null) {
           p = audioService.getPlaylist();
       }

       if (p != null) {
           p.shuffleMode = shuffleMode;
           if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
               if (playlist == null || !p.sharesOrderWith(playlist)) {
                   p.shuffle();
               }
           }
       }

       updateShuffleIndicator(shuffleMode);

           SharedPreferences prefs = getPrefs();
       if (prefs != null) {
           SharedPreferences.Editor editor = prefs.edit();
           if (editor != null) {
                   editor.putString(PLAYLIST_MODE, shuffleMode.name());
                   editor.commit();
               }
       }
       if (message != null && message.length() > 0) {
           showToast(message);
       }
   }

   /**
    * Sends the mode to the service and the activity playlist, updates the icon, persists the mode
    * name with a synchronous commit, and toasts a non-empty message.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
       if (audioService != null) {
           audioService.setRepeatMode(repeatMode);
       }

       if (playlist != null) {
           playlist.repeatMode = repeatMode;
       }

       updateRepeatIndicator(repeatMode);

           SharedPreferences prefs = getPrefs();
       if (prefs != null) {
           SharedPreferences.Editor editor = prefs.edit();
           if (editor != null) {
                   editor.putString(REPEAT_MODE, repeatMode.name());
                   editor.commit();
               }
       }
       if (message != null && message.length() > 0) {
           showToast(message);
       }
   }

   /**
    * One reused Toast, so rapid presses replace the text shown instead of queueing a toast each.
    */
   private Toast toast = null;

   private void showToast(String message) {
       if (message != null && message.length() > 0) {
           if (toast == null) {
                   toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
               }
               if (toast != null) {
                     toast.setText(message);
                     toast.show();
               }
       }
   }

   /**
    * Set from the toolbar swatch; activeColor and inactiveColor are replaced in applyColors, which
    * onCreate calls with -1.
    */
   private int toolbarColor;
   private int activeColor = -536870913;
    private int inactiveColor = -536870913;

   /**
    * Colors the control bar. -1 means derive activeColor as the contrast of the toolbar theme
    * color, keeping the old value when no theme resolves; any other value is used as given.
    * inactiveColor blends the theme color with activeColor, or equals activeColor without a theme.
    * Buttons and time texts use activeColor; shuffle and repeat icons start inactive.
    */
   private void applyColors(int color) {
       if (color == -1) {
               int theme = ThemeUtils.resolveResourceId(this,
                   R.attr.toolbar_theme);
               if (theme != 0) {
                   activeColor = ThemeUtils.contrastColor(ThemeUtils.getThemeColor(this, theme));
               }
       } else {
           activeColor = color;
       }

       inactiveColor = activeColor;

       int theme = ThemeUtils.resolveResourceId(this,
           R.attr.toolbar_theme);
       if (theme != 0) {
           inactiveColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, theme), activeColor);
       }

       ImageView playCtrl = (ImageView) findViewById(R.id.play);
       if (playCtrl != null) {
           playCtrl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
       }

       ImageView pauseCtrl = (ImageView) findViewById(R.id.pause);
       if (pauseCtrl != null) {
           pauseCtrl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
       }

       TextView trackTitle = (TextView) findViewById(R.id.track_title);
       if (trackTitle != null) {
           trackTitle.setTextColor(activeColor);
       }

       TextView currentTime = (TextView) findViewById(R.id.time_current);
       if (currentTime != null) {
           currentTime.setTextColor(activeColor);
       }

       ImageView prevCtrl = (ImageView) findViewById(R.id.prev);
       if (prevCtrl != null) {
           prevCtrl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
       }

       ImageView nextCtrl = (ImageView) findViewById(R.id.next);
       if (nextCtrl != null) {
           nextCtrl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
       }

       ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
       if (shuffleIndicator != null) {
           shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
       }

       ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
       if (repeatIndicator != null) {
           repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
       }

       TextView totalTime = (TextView) findViewById(R.id.time_total);
       if (totalTime != null) {
           totalTime.setTextColor(activeColor);
       }
    }

   /**
    * A backgroundColor of -1 leaves the control bar background as it was; textColor goes to
    * applyColors, where -1 again means derive from the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

       applyColors(textColor);
    }

   /**
    * Validates, then delegates to SetRingtoneService: external storage must be mounted, a playlist
    * must exist, the index must be valid and the item must not be a live stream. Each failure
    * shows a long toast and nothing is started. The service reports back with the broadcasts
    * SetRingtoneReceiver listens for.
    */
   private void setRingtone(int trackIndex, int ringtoneType) {
       String state = Environment.getExternalStorageState();
       if (!Environment.MEDIA_MOUNTED.equals(state)) {
           Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
       } else {
           if (playlist == null) {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
           }

           AudioItem item = null;

               if (playlist.isValidIndex(trackIndex)) {
               item = playlist.getItem(trackIndex);
           }

           if (item != null) {
               if (item.type.isLiveStream()) {
                   Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               } else {
                   // Notification and alarm sounds are allowed on any device; the ringtone type
                   // needs isRingtoneCapable.
                   if (isRingtoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                       Intent intent = new Intent(this, SetRingtoneService.class);
                       intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_ITEM", item);
                       intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                       intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                       startService(intent);
                   } else {
                       Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                   }
               }
           } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
           }
       }
   }

   /**
    * Throws IllegalArgumentException for any type other than the three RingtoneManager constants;
    * setRingtone only receives those three, through the request-code switches.
    */
   private String getRingtoneTypeName(int ringtoneType) {
       String type;
       switch (ringtoneType) {
           case RingtoneManager.TYPE_RINGTONE:
               type = getString(R.string.ringtone);
               break;

           case RingtoneManager.TYPE_NOTIFICATION:
               type = getString(R.string.notification_sound);
               break;

           case RingtoneManager.TYPE_ALARM:
               type = getString(R.string.alarm_sound);
               break;

           default:
               throw new IllegalArgumentException("Invalid type: " + ringtoneType);
       }

       return type;
   }

   /**
    * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE, a device without a phone
    * radio, returns false.
    */
   private boolean isRingtoneCapable() {
       TelephonyManager telephonyManager =
               (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
       return telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Returns "audio_event".
    */
   private static String logEvent() {
       return "Audio".toLowerCase() + "_event";
   }

   /**
    * Updates the control bar from AudioService broadcasts. Every broadcast is ignored unless this
    * activity's playlist is the service's playlist. STATE_CHANGED carries a PlaybackState name,
    * parsed with valueOf, and ends by redrawing the list; POSITION_CHANGED moves the seek bar;
    * NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           if (!isCurrentPlaylistPlaying()) {
               return;
           }
           if ("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED".equals(action)) {
               String stateString = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.STATE");
               intent.getIntExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
               AudioService.PlaybackState state =
                       AudioService.PlaybackState.valueOf(stateString);
               switch (state) {
                   // Preparing shows the service's title and the pause button and resets the seek
                   // bar and time to zero.
                   case Preparing:
                       if (audioService != null) {
                           setTrackTitle(audioService.getNowPlayingText());
                       }
                       updatePlayPauseButtons(true);
                       stopBlinking();

                       if (seekBar != null) {
                           seekBar.setProgress(0);
                       }

                       setCurrentTime("0:00");

                       break;

                   case Stopped:
                       // The seek bar may have been dropped in onStop, so it is looked up again
                       // before resetting.
                       if (seekBar == null) {
                           seekBar = (SeekBar) findViewById(R.id.seekbar);
                       }
                       if (seekBar != null) {
                           seekBar.setProgress(0);
                       }
                       setCurrentTime("0:00");

                       updatePlayPauseButtons(false);
                       stopBlinking();

                       // Stopped blanks the title unless it shows the no-track text, so that text
                       // stays visible.
                       if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                           setTrackTitle("");
                       }
                       break;

                   case Playing:
                       refreshPlaybackUi();

                       updatePlayPauseButtons(true);
                       stopBlinking();

                       break;

                   // Paused starts blinking the current time; Preparing, Stopped and Playing stop
                   // it.
                   case Paused:
                       updatePlayPauseButtons(false);
                       // blink
                       if (blinkTimer != null) {
                           blinkTimer.start();
                       }
                       break;

                   default:
                       break;
               }

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                   adapter.notifyDataSetChanged();
               }
           } else if ("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED".equals(action)) {
               if (seekBar != null) {
                   // The position extra defaults to 0 and is shown both on the seek bar and as
                   // formatted time.
                   int progressValue = intent.getIntExtra("com.mivorio.dev821064.app954568.extra.SEEK_POSITION", 0);
                   seekBar.setProgress(progressValue);
                   setCurrentTime(TimeFormatter.format(progressValue));
               }
           } else if ("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlaying = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT");
               // Empty text shows the no-track string; while stopped, any other title is blanked,
               // matching the Stopped case.
               if (nowPlaying == null || nowPlaying.length() == 0) {
                   nowPlaying = getString(R.string.no_track);
               } else if (audioService != null && audioService.getPlaybackState() ==
                       AudioService.PlaybackState.Stopped &&
                       statusText != null && !statusText.equals(getString(R.string.no_track))) {
                   nowPlaying = "";
               }
               setTrackTitle(nowPlaying);
           } else if ("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED".equals(action)) {
           } else if ("com.mivorio.dev821064.app954568.broadcast.ERROR".equals(action)) {
               String errorMessage = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");
               if (errorMessage != null) {
                   setTrackTitle(errorMessage);
               }
           }
       }
   }

   /**
    * statusText is updated even if the view is missing, so the text is still saved; the view is
    * looked up lazily and cached, and onStop and playTrack drop the cache.
    */
   private void setTrackTitle(String title) {
       statusText = title;
       if (trackTitleView == null) {
           trackTitleView = (TextView) findViewById(R.id.track_title);
       }

       if (trackTitleView != null) {
           trackTitleView.setText(title);
       }
    }

   /**
    * Shows the total duration text in the lazily cached time_total view.
    */
   private void setCurrentTitleTotal(String title) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(title);
        }
    }

   /**
    * Plays the track at index: the playlist's current index moves, the item is looked up through
    * the adapter, so updateRecyclerView must have set one, and the service receives this playlist
    * with resume position 0 and continue-playback off before the play action with TRACK_INDEX. An
    * unbound service is bound, and its connection callback refreshes the UI; a bound one refreshes
    * now.
    */
   private void playTrack(int index) {
       if (playlist != null) {
           playlist.setCurrentIndex(index);
       }

       AudioItem item = null;
       PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
       if (adapter != null) {
           item = (AudioItem) adapter.getItem(index);
       }

       if (item != null) {
           if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.resumePosition = 0;
               audioService.setContinuePlayback(false);

               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", index);
               startService(intent);

               // Dropping the cached title view makes the next setTrackTitle find it again.
               trackTitleView = null;

               if (!serviceBound) {
                   serviceBinding = true;
                   bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
               } else {
                   refreshPlaybackUi();
               }
           }
       }
   }

   @Override
   public void onPlaylistItemClick(int position) {
       // RecyclerView.NO_POSITION is -1, so negative positions are ignored.
       if (position < 0) {
           return;
       }

        playTrack(position);

        logEvent();
        getActivityTitleForAnalytics();
    }

   @Override
   protected String getActivityTitleForAnalytics() {
       return getString(R.string.Audio516325_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
       return "Audio";
   }

   @Override
   public String[] getParentClassNamesArray() {
       return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
       return false;
   }

   @Override
   protected boolean isDetailActivity() {
       return false;
   }

   private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

   @Override
   protected boolean isParentReachable() {
       return themeHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
       return true;
   }

    @Override
   protected void setContentView() {
        setContentView(R.layout.audio_main);
   }

    /**
     * Builds the screen, restores saved state, then picks the playlist source. If the manager is
     * already loading, the playlist arrives later by broadcast; if the resources are expandable,
     * the saved file is requested through the manager; otherwise the playlist is built directly
     * from the resource arrays and shown at once. Colors start from the theme until the toolbar
     * swatch arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio516325_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Tells RecyclerView that adapter changes do not change its size, so it can skip relayout
        // on updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appInfoValue == -1) {
            appInfoValue = AppInfo.getAppNameResId(this);
        }

        boolean isTrackInfoRequired = false;
        // Restores the dialog fields and flags; a saved pending item marks track info as required,
        // which affects the load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            isTrackInfoRequired = gettingTrackInfo != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenActionReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not autoplay again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(STARTED_FROM_NOTFICATION, false);
        }

        startPlaybackOnLoad = false;

        // While the manager is loading, only the flags are set, and only on a fresh start since a
        // restored bundle already has them; progress shows only when it is expanding.
        if (Audio516325_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.resourcesLoaded(this,
                    R.array.Audio516325_track_types, R.array.Audio516325_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Audio516325_PlaylistManager.isExpanding(this)) {
                    startRefreshProgress();
                }
            } else {
                playlistIsExpandable = Playlist.resourcesLoaded(this, R.array.Audio516325_track_types, R.array.Audio516325_track_files);

                if (playlistIsExpandable) {
                    boolean showingOrNeedTrackInfo = showingTrackInfo || isTrackInfoRequired;
                    needRefreshAction = true;
                    // A max age of 0 when the track-info dialog is showing or wanted, otherwise 24
                    // hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
                    long maxAge = showingOrNeedTrackInfo ? 0 : 24L * 60L * 60L * 1000L;
                    loadPlaylistWithMaxAge(maxAge);
                } else {
                // Non-expandable resources skip the manager service: the playlist is built
                // synchronously with the persisted modes and shown immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.prefix = "Audio516325/playlist_954568_821064_516325";
                Playlist.PlaylistExpander loaded = builder.fromResources(this,
                    R.array.Audio516325_track_files, R.array.Audio516325_track_titles,
                    R.array.Audio516325_track_descriptions, R.array.Audio516325_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                updateRecyclerView();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Now do ads
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyColors(-1);
    }

    /**
     * The track-info dialog keeps its inflated view in trackInfoView and clears showingTrackInfo
     * on OK or cancel. The progress dialog's cancel aborts the fetch, closes the asset descriptor,
     * clears the pending state and removes the dialog, so the next showDialog creates a fresh one
     * and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                if (trackInfoFd != null) {
                                    try {
                                        trackInfoFd.close();
                                    } catch (IOException e) {
                                        // already closed
                                    }
                                    trackInfoFd = null;
                                }
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Binds AudioService with the START action unless bound or already binding, binds the cache
     * service, registers the three receivers, and refreshes the UI. Until the connection callback
     * runs audioService may be null, so the first refresh can show the no-track state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev821064.app954568.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside, so the cache actions of the row menu reach it.
        if (!cacheBound) {
            // cacheBound takes bindService's result, so true means a binding was requested.
            cacheBound = bindService(new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.Audio516325.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio516325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio516325.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio516325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio516325.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * On connect the service is taken from the ServiceBinder's reference and the UI refreshed. An
     * empty service playlist receives this one; when both are the same list, the activity and
     * adapter adopt the service's instance. A different playlist is left playing. Any deferred
     * autoplay then runs, and the indicators are redrawn from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder)binder).reference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                } else if (playlist.isSameAs(p)) {
                    // Adopting the service's instance makes both sides share one object, so
                    // current index and state are the service's.
                    playlist = p;
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                } else if (startPlaybackOnLoad) {
                    playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Checks only that the service's playlist is the same as this one, not whether anything is
     * playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isCurrentPlaylist = audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());

        return isCurrentPlaylist;
    }

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * selectFile runs before mergeCache so the old file's records merge into CACHE_FILENAME.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
           @Override
           public void onServiceConnected(ComponentName classname,
                   IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder)binder).reference.
                                    get();
               cacheBound = true;

              audioCacheService.selectFile(CACHE_FILENAME);
              audioCacheService.mergeCache(OLD_CACHE_FILENAME);
           }

           @Override
           public void onServiceDisconnected(ComponentName classname) {
               cacheBound = false;
               cacheSession = null;
           }
       };

    private CacheSession cacheSession;

    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Saves the expandable playlist unless the manager is saving or expanding, cancels the cache
     * task, unbinds both services, unregisters the receivers and drops cached views. A binding
     * still in progress is unbound too, since bindService was already called.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable) {
               if ( !Audio516325_PlaylistManager.isSavingOrExpanding(this)) {
                    savePlaylistToFile();
               }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * -1 means no autoplay is pending; onCreate reads it from the launch intent and it is cleared
     * once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Each tick toggles the current-time view between visible and invisible; nothing happens until
     * setCurrentTime has cached that view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Re-posts itself every 1000 ms while the service is playing and stops once it is not. A
     * position of -1 is passed to setProgress, which SeekBar clamps to its minimum, and the time
     * shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio516325.this.seekBar;
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Redraws the control bar from the service. When this playlist is not the service's, the seek
     * bar is disabled and times, buttons and title reset to the no-track state. Otherwise, for a
     * prepared player the max becomes the duration, position and total times are shown and the
     * progress ticks start if playing; an unprepared player only zeroes the bar. A seek listener
     * and the play/pause buttons are set either way.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setCurrentTitleTotal("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                int max = audioService.getDuration();
                seekBar.setMax(max);

                // Take the title from the service when none is shown yet
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }

                int currentPosition = audioService.getPosition();

                String timeString;

                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timeString = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);

                int count = audioService.getDuration();
                // Duration -1 shows "0:00".
                timeString = count != -1 ? TimeFormatter.format(count) : "0:00";
                setCurrentTitleTotal(timeString);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                    // Only user drags seek; programmatic setProgress calls from the ticks and
                    // broadcasts also fire this but are ignored, and seeking happens only on the
                    // service's own playlist.
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only when playing on this activity's playlist; otherwise the play
     * button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentPlaylist = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isCurrentPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isCurrentPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Restores visibility so the time does not stay hidden mid-blink; without a cached view the
     * timer is left as is.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
   private void setCurrentTime(String timeString) {
       if (currentTimeView == null) {
           currentTimeView = (TextView) findViewById(R.id.time_current);
       }

       if (currentTimeView != null) {
           currentTimeView.setText(timeString);
       }
    }

   /**
    * Play hands this playlist to the service and plays its current index, or 0 without one.
    * Previous and next go to the service when it holds this playlist; otherwise they only move the
    * local current index and redraw. Shuffle toggles, and repeat cycles OFF → ONE_TRACK →
    * ALL_TRACKS → OFF.
    */
   @Override
   public void onClick(View view) {
       if (view == null) {
           return;
       }

       int id = view.getId();
       if (id == R.id.play) {
           if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.resumePosition = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX",
                       playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
               startService(intent);
               logEvent();
               getActivityTitleForAnalytics();
           }
       } else if (id == R.id.pause) {
           if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
           }
       } else if (id == R.id.stop) {
           if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
           }
       } else if (id == R.id.prev) {
           if (isCurrentPlaylistPlaying()) {
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
           } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                   adapter.notifyDataSetChanged();
               }
           } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
           }
       } else if (id == R.id.next) {
           if (isCurrentPlaylistPlaying()) {
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
           } else if (playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                   adapter.notifyDataSetChanged();
               }
           } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
           }
       } else if (id == R.id.indicator_shuffle) {
           if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
           } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
           }
       } else if (id == R.id.indicator_repeat) {
           switch (getRepeatMode()) {
               case OFF:
                   setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                   break;

               case ONE_TRACK:
                   setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                   break;

               case ALL_TRACKS:
                   setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                   break;

               default:
                   break;
           }
       }
   }

   @Override
   protected void onPause() {
       super.onPause();

       // The scroll row, player state and current track are written each time the activity pauses.
       savePosition();
       retainingInstance = false;
    }

   /**
    * When expandable, refreshes ads and re-syncs with the manager: EXPANDED status re-expands from
    * resources, SAVED reloads the file with a 24-hour max age; other statuses do nothing.
    */
   @Override
   protected void onRestart() {
       super.onRestart();

       if (playlistIsExpandable) {
           AdManager.refresh();
        PlaylistStatus status = Audio516325_PlaylistManager.getStatus(this);
               if (status == PlaylistStatus.EXPANDED) {
                   expandPlaylist();
               } else if (status == PlaylistStatus.SAVED) {
                   loadPlaylistWithMaxAge(24L * 60L * 60L * 1000L);
               }
       }
    }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
       super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
       super.onResume();

   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
       retainingInstance = true;
       return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Stores the dialog state, flags and status text. The pending item is written only when
    * non-null, and the scroll position only while the dialog shows, so otherwise onCreate reads
    * the 0 default.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
       super.onSaveInstanceState(savedInstanceState);

       if (gettingTrackInfo != null) {
           savedInstanceState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
       }

       savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);

       savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

       if (showingTrackInfo && trackInfoView != null) {
           View v = trackInfoView.findViewById(R.id.scrollview);

           if (v != null) {
               trackInfoScrollY = v.getScrollY();
               savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
           }
       }

       savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
       savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
       savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
       savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
       savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
       savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

       savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenActionReady);
       savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
       savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);

       savedInstanceState.putString(STATUS_TEXT, statusText);
    }

   // Starts the refresh indicator now, or once the menu item exists
   private void startRefreshProgress() {
       // Cleared first so a request met now is not repeated by onCreateOptionsMenu; the flag stays
       // set only when the menu item does not exist yet.
       progressWhenActionReady = false;
       if (refreshMenuItem != null) {
           android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
       } else {
           progressWhenActionReady = true;
       }
   }

   /**
    * Also clears a pending request, so a later onCreateOptionsMenu does not start progress.
    */
   private void stopRefreshProgress() {
       if (refreshMenuItem != null) {
           android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
       }

       progressWhenActionReady = false;
   }

   private static final String PLAYER_STATE = "playerState";
   private static final String CURRENT_TRACK = "currentTrack";

   /**
    * The playlist is registered with the manager before the SAVE intent is sent; the result
    * returns as PLAYLIST_SAVED or ERROR.
    */
   private void savePlaylistToFile() {
           Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516325.PlaylistManager.action.SAVE", null,
                   this, Audio516325_PlaylistManager.class);
           intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
           Audio516325_PlaylistManager.setCurrentPlaylist(playlist);
           startService(intent);
    }

   /**
    * Stores the first fully visible row, with -1 (none fully visible or an empty list) stored as
    * 0, plus the playlist's player state name and current index, committed synchronously.
    */
   private void savePosition() {
       if (layoutManager == null) {
           return;
       }

       int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
       if (listIndex == -1) {
           listIndex = 0;
       }

       SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
       if (prefs != null) {
           SharedPreferences.Editor editor = prefs.edit();
           if (editor != null) {
               editor.putInt("listIndex", listIndex);
               if (playlist != null) {
                   editor.putString(PLAYER_STATE, playlist.playerState.name());
                   editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
               }
               editor.commit();
           }
       }
   }

   @Override
   public void onBackPressed() {
       super.onBackPressed();

   }

   @Override
   protected void onUserLeaveHint() {
   }

   private SharedPreferences getPrefs() {
       return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
   }

   /**
    * Reads the persisted repeat mode with OFF as default. Since valueOf either returns a constant
    * or throws, the fallback to the playlist, the service or OFF is reached only when getPrefs
    * returns null.
    */
   private Playlist.RepeatMode getRepeatMode() {
       Playlist.RepeatMode repeatMode = null;
       SharedPreferences prefs = getPrefs();
       if (prefs != null) {
               repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
       }

       if (repeatMode == null) {
           if (playlist != null) {
               repeatMode = playlist.repeatMode;
           } else if (audioService != null) {
               repeatMode = audioService.getRepeatMode();
           } else {
               repeatMode = Playlist.RepeatMode.OFF;
           }
       }
       return repeatMode;
   }

   /**
    * Same pattern as getRepeatMode, with SEQUENTIAL as default.
    */
   private Playlist.ShuffleMode getShuffleMode() {
       Playlist.ShuffleMode shuffleMode = null;
       SharedPreferences prefs = getPrefs();
       if (prefs != null) {
               shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
       }

       if (shuffleMode == null) {
           if (playlist != null) {
               shuffleMode = playlist.shuffleMode;
           } else if (audioService != null) {
               shuffleMode = audioService.getShuffleMode();
           } else {
               shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
           }
       }
       return shuffleMode;
    }

   /**
    * Checks the submenu entries matching the persisted modes each time the menu is shown.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
       MenuItem item = menu.findItem(R.id.shuffle_mode);
       if (item != null) {
           SubMenu submenu = item.getSubMenu();
           if (submenu != null) {
               Playlist.ShuffleMode shuffleMode = getShuffleMode();
               int checkedItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
               item = submenu.findItem(checkedItemId);
               if (item != null) {
                   item.setChecked(true);
               }
           }
       }

       item = menu.findItem(R.id.repeat_mode);
       if (item != null) {
           SubMenu submenu = item.getSubMenu();
           if (submenu != null) {
               Playlist.RepeatMode repeatMode = getRepeatMode();
               int checkedItemId = R.id.repeat_mode_off;
               switch (repeatMode) {
                   case ONE_TRACK:
                       checkedItemId = R.id.repeat_mode_single;
                       break;

                   case ALL_TRACKS:
                       checkedItemId = R.id.repeat_mode_all;
                       break;

                   default:
                       break;
               }
               item = submenu.findItem(checkedItemId);
               if (item != null) {
                   item.setChecked(true);
               }
           }
       }
       return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item becomes an always-shown action only with showShareAction, otherwise it is
     * removed. The refresh item is kept only when needRefreshAction holds, and a progress request
     * made before the menu existed is started now.
     */
    @Override
   public boolean onCreateOptionsMenu(Menu menu) {
       MenuInflater inflater = getMenuInflater();
       inflater.inflate(R.menu.audio_list_options_menu, menu);

       if (showShareAction) {
           MenuItem shareItem = menu.findItem(R.id.share);
           if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               if (shareItem != null) {
                   shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                   shareItem.setIcon(R.drawable.ic_share_black_24dp);
               }
           }
       } else {
           menu.removeItem(R.id.share);
       }

       if (needRefreshAction) {
           refreshMenuItem = menu.findItem(R.id.refresh);
           if (progressWhenActionReady) {
               startRefreshProgress();
           }
       } else {
           refreshMenuItem = null;
           menu.removeItem(R.id.refresh);
       }

       return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * For track info, each section (artist, album, year, stream status, description) shows only
     * when its string is non-empty, and the description restores the saved scroll. For the
     * progress dialog, the fetch for gettingTrackInfo starts here, so each showDialog of a fresh
     * dialog starts one.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted so the scroll runs after layout; scrolling an unmeasured
                                // ScrollView would stay at 0.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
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

            case DIALOG_GETTING_TRACK_INFO:
                {
                    final AudioItem item = gettingTrackInfo;
                    if (item != null) {
                        // A live stream is fetched only if its URL is not the last one that
                        // failed; a repeated failing URL shows the item's own data at once.
                        if (item.type.isLiveStream()) {
                            if (isDifferentFromLastBadHtml(item.url)) {
                                gettingTrackInfo = item;

                                TrackInfoTask.Listener streamInfoListener = new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfoReady(TrackInfo2 result) {
                                        showStreamTrackInfo(item, result);
                                    }

                                    // A failed fetch shows the item's own data.
                                    @Override
                                    public void onTrackInfoFailed() {
                                        // Recording the URL makes the next request for the same
                                        // stream skip the fetch.
                                        lastBadHtml = item.url;
                                        showStreamTrackInfo(item, TrackInfo2.empty());
                                    }
                                };

                               TrackInfoFetchTask task = new TrackInfoFetchTask(streamInfoListener);
                               trackInfoTask = task;
                               task.execute(item.url);
                           } else {
                               showStreamTrackInfo(item, TrackInfo2.empty());
                           }
                       } else {
                           gettingTrackInfo = item;

                           TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                               @Override
                               public void onTrackInfoReady(
                                         final TrackInfo2 metadata) {
                                   // State is cleared, then the dialog switch is posted to the
                                   // main-thread handler so it runs on the UI thread whatever
                                   // thread the callback comes from.
                                   trackInfoTask = null;
                                   gettingTrackInfo = null;

                                   if (handler != null) {
                                       handler.post(new Runnable() {
                                               @Override
                                               public void run() {
                                               removeDialog(DIALOG_GETTING_TRACK_INFO);

                                               String title = item.title;
                                               String artist = "";
                                               String album = "";
                                               String year = "";

                                               // Null metadata, as from a failure, leaves the item
                                               // title and empty artist, album and year; a
                                               // non-empty metadata title overrides the item title.
                                               if (metadata != null) {
                                                   String metadataTitle = metadata.title;
                                                   if (metadataTitle != null && metadataTitle.length() > 0) {
                                                       title = metadataTitle;
                                                   }
                                                   artist = metadata.artist;
                                                   album = metadata.album;
                                                   year = metadata.year;
                                               }

                                               trackInfoTitle = title;
                                               trackInfoArtist = artist;
                                               trackInfoAlbum = album;
                                               trackInfoYear = year;
                                               trackInfoShoutcast = "";
                                               trackInfoDescription = item.description;
                                               trackInfoScrollY = 0;
                                               showingTrackInfo = true;
                                               showDialog(DIALOG_TRACK_INFO);
                                               }
                                           });
                                   }
                               }

                               // A file that can't be read shows the item's own data.
                               @Override
                               public void onTrackInfoFailed() {
                                   onTrackInfoReady(null);
                               }
                           };

                           if (item.isAsset()) {
                               AssetInfoTask task = new AssetInfoTask(metadataListener);
                               trackInfoTask = task;
                               try {
                                        // Prepend the playlist folder when there is one
                                    String audioUrl = item.url;
                                    // Assets live under the playlist's folder when it has one;
                                    // example: folder "music" and URL "a.mp3" give "music/a.mp3".
                                    String folderName = playlist != null ? playlist.audioFolder : null;
                                    String audioUri;
                                    if (folderName == null || "".equals(folderName)) {
                                       audioUri = audioUrl;
                                   } else {
                                       audioUri = folderName + "/" + audioUrl;
                                   }

                                   // openFd throws IOException when the asset can't be opened as a
                                   // descriptor; on success the descriptor is kept so a cancel can
                                   // close it.
                                   AssetFileDescriptor afd = getAssets().openFd(audioUri);
                                   trackInfoFd = afd;
                                   task.execute(afd);
                               } catch (IOException ioe) {
                                   // On failure the dialog shows the item's own title and
                                   // description.
                                   ioe.printStackTrace();
                                   trackInfoTask = null;
                                   gettingTrackInfo = null;
                                   if (handler != null) {
                                       handler.post(new Runnable() {
                                               @Override
                                               public void run() {
                                               removeDialog(DIALOG_GETTING_TRACK_INFO);
                                               fillStreamTrackInfo(item, null);
                                               trackInfoScrollY = 0;
                                               showingTrackInfo = true;
                                               showDialog(DIALOG_TRACK_INFO);
                                               }
                                           });
                                   }
                               }
                           } else {
                               StreamInfoTask task = new StreamInfoTask(metadataListener);
                               trackInfoTask = task;
                               task.execute(item.url);
                           }
                       }
                   } else {
                        // Without a pending item the progress dialog is removed and nothing is
                        // fetched.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                   }
                               });
                       }
                   }
                }
                break;
        }
    }

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * A null URL returns false, so a live stream without a URL never starts a fetch.
     */
    private boolean isDifferentFromLastBadHtml(String audioUrl) {
        if (audioUrl != null && !audioUrl.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Fills the dialog fields for a stream. With real info the song title goes under the item
     * title after a blank line, for example "Station", two line separators, "Tune", and a status
     * block lists online or offline, current and unique listeners, peak, maximum and bitrate.
     * Artist, album and year are always blanked.
     */
    private void fillStreamTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast = "";

        // TrackInfo2.empty() is compared by reference. A null or empty info leaves only the item
        // title and description.
        if (info != null && info != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            shoutcast =
                getString(info.online != 0 ? R.string.metadata_status_online: R.string.metadata_status_offline) + newLine;

            shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners,
                 info.uniqueListeners) + newLine;
            shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
            shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
            shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task state and posts the dialog switch to the UI thread.
     */
    private void showStreamTrackInfo(final AudioItem item, final TrackInfo2 result) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
           handler.post(new Runnable() {
                    @Override
                    public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBadHtml(item.url);
               }
           });
       }
    }

   /**
    * Cancels a running fetch and drops the service reference before the superclass teardown.
    */
   @Override
   protected void onDestroy() {
       if (trackInfoTask != null) {
           trackInfoTask.cancel(true);
           trackInfoTask = null;
       }
       gettingTrackInfo = null;
       audioService = null;
       super.onDestroy();
    }

   /**
    * activitySwitched marks items handled here; others go to the superclass. Repeat entries need a
    * playlist. Share text comes from the prepared service's now-playing text and web URL, or else
    * from the playlist's current item, with the app name as fallback. Refresh saves the scroll row
    * before re-expanding.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
       boolean activitySwitched = false;
       Playlist.ShuffleMode shuffleMode;
       Playlist.RepeatMode repeatMode;

       switch (item.getItemId()) {
           case R.id.shuffle_mode_on:
               shuffleMode = Playlist.ShuffleMode.SHUFFLE;
               setShuffleMode(shuffleMode, null);
               activitySwitched = true;
               break;

           case R.id.shuffle_mode_off:
               shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
               setShuffleMode(shuffleMode, null);
               activitySwitched = true;
               break;

           case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    activitySwitched = true;
               }
               break;

           case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    activitySwitched = true;
               }
               break;

           case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    activitySwitched = true;
               }
               break;

           case R.id.refresh:
               savePosition();
               expandPlaylist();
               logEvent();
               getActivityTitleForAnalytics();
               activitySwitched = true;
               break;

           case R.id.share:
           {
               String strAppName = "";

               // A title equal to the no-track text is not shared.
               if (audioService != null && audioService.isPrepared()) {
                   String title = audioService.getNowPlayingText();
                   if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                       strAppName = getString(R.string.listening_to, title);
                   }

                   AudioItem item1 = audioService.getCurrentItem();
                   if (item1 != null && item1.hasWebUrl()) {
                       if (strAppName.length() > 0) {
                           strAppName += " ";
                       }
                       strAppName += item1.url;
                   }
               } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                       strAppName = buildNowPlayingText(playlist.getCurrentItem());
               }

               if (strAppName.length() == 0) {
                   strAppName = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoValue));
               }
               Intent shareIntent = new Intent(Intent.ACTION_SEND);
               shareIntent.setType("text/plain");
               shareIntent.putExtra(Intent.EXTRA_TEXT, strAppName);

               startActivity(shareIntent);
               activitySwitched = true;

               break;
           }

           case R.id.stop:
               if (audioService != null) {
                   Intent intent = new Intent(
                          audioService.getStopAction(),
                           null, this, audioService.getClass());
                   startService(intent);
               }
               activitySwitched = true;

               break;

           case R.id.goto_current_track:
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
               activitySwitched = true;
               break;
       }

       if (!activitySwitched) {
           if (super.onOptionsItemSelected(item)) {
               return true;
           }
           return false;
       }
       return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index and the group id the action, as
        // onPlaylistItemContextMenu adds them; id -1 goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    gettingTrackInfo = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        AudioItem audioItem = null;

        switch (groupId) {
            case 1:
                // CONTEXT_MENU_SET_RINGTONE
                if (allowRingtone) {
                    // Write-settings access is secured first; once it is granted, the storage
                    // permission step sets the sound.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;

            case 2:
                // CONTEXT_MENU_SET_NOTIFICATION_SOUND
                if (allowNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                     }
                }
                return true;

            case 3:
                // CONTEXT_MENU_SET_ALARM_SOUND
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;

            case 4:
                // CONTEXT_MENU_SHARE
                if (allowShare) {
                    // Builds the same text as buildNowPlayingText, falling back to the app name
                    // when it is empty.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String strAppName = buildNowPlayingText(audioItem);
                            if (strAppName.length() == 0) {
                        strAppName = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoValue));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, strAppName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            case 12:
                // CONTEXT_MENU_CACHE
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            case 14:
            case 15:
                // CONTEXT_MENU_PLAY (14) and CONTEXT_MENU_PREPARE_PLAY (15)
                playTrack(index);

                logEvent();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // CONTEXT_MENU_PAUSE
                boolean isCurrent = false;
                if (audioService != null && playlist != null) {
                    isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                }
                if (isCurrent) {
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);

                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17:
                // CONTEXT_MENU_STOP
                isCurrent = false;
                if (audioService != null && playlist != null) {
                    isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                }
                if (isCurrent) {
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);

                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 18:
                // CONTEXT_MENU_RESET_POSITION
                boolean dataSetChanges = false;
                if (audioService != null && playlist != null) {
                    isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(index), 0);
                        }
                        dataSetChanges = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(index), 0);
                                    dataSetChanges = true;
                                }
                    }

                    if (dataSetChanges) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:
                // CONTEXT_MENU_DELETE_CACHED_FILE
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                return true;

            case 11:
                // CONTEXT_MENU_CACHE_AND_PLAY
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();

                            final Playlist p = playlist;
                            String trackTitle = audioItem.title;

                            Intent intent = new Intent("com.mivorio.dev821064.app954568.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_ID",
                                                p.id);
                            }
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio516325_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev821064.app954568.extra.TITLE", trackTitle);
                            }

                            Intent serviceIntent = Audio516325_PlaylistManager.createLoadIntent(
                                    this, PLAYLIST_FILENAME);

                            PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), serviceIntent, 0);
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                            PendingIntent intent2 = PendingIntent.getService(this, requestCode, intent, 0);
                            if (intent2 != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true, intent2);
                                } else {
                                    Intent intent3 = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent3.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
                                    intent3.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", true);
                                    intent3.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT", intent2);
                                    startService(intent3);
                                }

                                logEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                    }
                }
                return true;

            case 13:
                // CONTEXT_MENU_CANCEL_CACHE
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the long-press menu for a row; an invalid index or missing playlist leaves it empty.
     * The ringtone entry needs a telephony-capable device, and sharing needs allowShare.
     */
    @Override
    public void onPlaylistItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);

                    menu.add(GROUP_TRACK_INFO,
                             index,
                             0,
                             R.string.audio_context_menu_track_info);

                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (allowRingtone && isRingtoneCapable()) {
                    menu.add(GROUP_RINGTONE,
                             index,
                             0,
                             R.string.audio_context_menu_ringtone);
                }

                if (allowNotification) {
                    menu.add(GROUP_NOTIFICATION_SOUND,
                             index,
                             0,
                             R.string.audio_context_menu_notification_sound);
                }

                if (allowAlarm) {
                    menu.add(GROUP_ALARM_SOUND,
                             index,
                             0,
                             R.string.audio_context_menu_alarm_sound);
                }

                if (allowShare) {
                    menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Feature switches for the context menu entries; showShareAction governs the options-menu
     * share action.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = false;
    private boolean showShareAction = false;

    /**
     * Groups 1 to 4 match the literal cases in onContextItemSelected and the request codes used in
     * the permission flow.
     */
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
}
