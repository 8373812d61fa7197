/*
 * Runs a playlist screen for a music player. It builds or loads a track list, shows it in a
 * RecyclerView, and forwards play, pause, seek, shuffle and repeat to a bound AudioService, while
 * a bound AudioCacheService keeps download records. Loading, expanding and saving the playlist go
 * through Audio515974_PlaylistManager as started-service intents. PlaylistManagerReceiver turns
 * the manager's local broadcasts into a new playlist that is handed to the audio service, and
 * AudioServiceReceiver copies playback state, position and now-playing text into the controls.
 * onStart binds both services and registers the receivers; onStop saves, unbinds and unregisters
 * them, so service fields and receivers are live only between those two calls.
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
 * The activity is its own PlaylistAdapter row-click and row context-menu listener, and refreshList
 * passes it as both when it creates the adapter. It is also the View.OnClickListener that onCreate
 * attaches to the play, pause, previous, next, shuffle and repeat buttons.
 */
public class Audio515974
        extends MivorioActivity
        implements
          View.OnClickListener,
          PlaylistAdapter.ItemClickListener,
          PlaylistAdapter.ContextMenuListener
{
    /**
     * The prefix is lower-cased and given a suffix, so analyticsEventName returns "audio" +
     * "_event" = "audio_event".
     */
    private static final String analyticsEventNamePrefix = "Audio";
    private static String analyticsEventName () {
        return analyticsEventNamePrefix.toLowerCase() + "_event";
    }

    /**
     * Static, so a single checker is shared by every instance of this screen; isParentReachable
     * queries it with the "material" key.
     */
    private static MivorioActivity.ParentChecker activityHelper =
        new MivorioActivity.ParentChecker();

    private static boolean flag = true;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * 0xFFFFFFFF means "not set yet". onCreate replaces it, and the share paths pass the result to
     * AppInfo.getAppName when no track text is available.
     */
    int accentColor = 0xFFFFFFFF;
    /**
     * Set when showRefreshMenu runs before the options menu exists. onCreateOptionsMenu then
     * replays showRefreshMenu once the refresh item is found, and the flag also survives
     * recreation through the saved instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist
     * comes from the manager, because only that kind of playlist can be expanded again.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays are loaded as resources. It selects the manager load/expand path
     * over building the list in place, and it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready. refreshList and
     * onServiceConnected both consume it and then clear it.
     */
    private boolean autoPlayPending;
    private boolean activityRetained;
    private MenuItem refreshMenuItem;
    /**
     * Index from the "AutoPlayTrack" launch extra, read only on a fresh create; -1 means none. It
     * takes priority over autoPlayPending and is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    private int toolbarColor;

    /**
     * Defaults until applyThemeColors runs. controlColor tints the active controls, while
     * indicatorColor is a theme blend used for shuffle/repeat indicators in their off state.
     */
    private int controlColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;

    /**
     * While a permission dialog or the system settings screen is open, these hold the sound
     * request code (1 ringtone, 2 notification, 3 alarm) and the track index; -1 means nothing is
     * pending. Each outcome path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;

    /**
     * Managed-dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int INFO_DIALOG = 2;
    private static final int LOADING_DIALOG = 3;

    /**
     * serviceBinding is raised before bindService returns, so a second onStart or playTrack does
     * not bind again while the connection is pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Contents of the track-info dialog. showTrackInfo fills them and onPrepareDialog renders
     * them; onSaveInstanceState and onCreate carry them across recreation so a re-shown dialog
     * keeps its text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheServiceBound;
    private LocalBroadcastManager broadcastManager;
    private PlaylistCacheTask cacheTask;
    /**
     * Gates for the context-menu entries and their handlers. Sharing starts out disabled, and the
     * share options-menu item is removed while shareVisible is false.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareVisible = false;
    /**
     * Visibility phase the blinker flips on each tick for the current-time label.
     */
    private boolean titleBlinkOn = false;
    private final Handler handler = new Handler();

    /**
     * pendingItem is the row whose info is loading; onSaveInstanceState stores it so the fetch can
     * restart after recreation. lastBadHtml is the last live-stream URL whose metadata lookup gave
     * nothing, and volatile makes its writes visible across threads.
     */
    AudioItem pendingItem;
    volatile String lastBadHtml;
    TrackInfoTask pendingInfoTask;
    /**
     * Descriptor of an asset being read for track info, kept so that cancelling the loading dialog
     * can close it.
     */
    AssetFileDescriptor pendingFd;
    private CacheSession pendingCacheTask;

    /**
     * View inflated by onCreateDialog for INFO_DIALOG, reused by onPrepareDialog and read by
     * onSaveInstanceState for the scroll offset. showingTrackInfo stays true from showTrackInfo
     * until the dialog's OK or cancel.
     */
    private View trackInfoView;
    private String statusText;
    boolean showingTrackInfo;

    /**
     * Handles local broadcasts from the audio service. Every broadcast is ignored unless this
     * screen's playlist is the one the service is playing, so another screen's playback never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState constant name; valueOf throws if it is
                // missing or unknown.
                String state = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.STATE");
                intent.getIntExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: show its now-playing text, show the pause button
                    // and put the seek bar and clock back to zero before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        resetTitleBlink();
                        break;

                    // Paused keeps the position but starts the blinker, so the current-time label
                    // flashes until playback resumes or stops.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // onStop clears the cached seekBar, so it is looked up again here. The title
                    // is cleared unless it already shows the no_track text, which leaves that
                    // placeholder in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows draw per-track playing state, so each state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is used both as seek-bar progress and as formatted time, in the
                    // same unit as getDuration, which updateControls uses as the bar's maximum.
                    int seek = intent.getIntExtra("com.mivorio.dev821064.app954568.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    setCurrentTimeText(TimeFormatter.format(seek));
                }
            }
            else if ("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped,
                // non-empty text blanks the title unless the title already shows the placeholder,
                // which matches the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitleText(text);
            }
            else if ("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev821064.app954568.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a missing message leaves the
                // title as it was.
                String message = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist rows. The
     * activity field must be set before execute. It returns whether any record changed, and
     * onPostExecute uses that to redraw the list.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio515974 activity;

        @Override
        protected final Object doInBackground (Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // Read once per pass, so a setting change during the loop takes effect only on the
                // next run.
                boolean keepOnWifi = CacheSettings.isAutoCacheEnabled();
                boolean autoDownload = CacheSettings.isFetchQueuedEnabled();

                if (activity.audioService != null) {
                    // current falls back to AudioItem.empty() when another playlist is playing, so
                    // isSameTrack below compares against a placeholder rather than null.
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }

                        String uri = trackItem.url;
                        boolean isSame = trackItem.isSameTrack(current);
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem entry = activity.audioCacheService.getItem(uri);
                            // A record marked downloaded loses that mark when auto caching is off
                            // or its file is gone. For example, a deleted cache file turns
                            // downloaded=true into false and sets changed.
                            if (entry.downloaded) {
                                if (!(keepOnWifi && activity.isCachedFilePresent(entry.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepOnWifi && activity.isCachedFilePresent(entry.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = entry.state;
                            // Queued entries start downloading only when the fetch-queued setting
                            // is on, and only for cacheable, non-live items.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(trackItem.url);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlaylistPlaying || !isSame)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track of the playing playlist is marked STREAMING or PLAYING
                        // depending on how the service plays it, or PAUSED; a stopped service
                        // leaves the record as set above.
                        if (isPlaylistPlaying && isSame) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }

                        String uri = trackItem.url;
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem entry = activity.audioCacheService.getItem(uri);
                            if (entry.downloaded) {
                                if (keepOnWifi && activity.isCachedFilePresent(entry.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                            }
                            else {
                                if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepOnWifi && activity.isCachedFilePresent(entry.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute (Object result) {
            // Nothing is redrawn after cancellation or when no record changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled () {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            boolean sameAsPlaying;
            // Loaded from file: take the manager's current playlist, reapply the saved shuffle and
            // repeat modes, hand it to the service, show it and save it back.
            if ("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is false with no service or when the
                // service holds a different playlist, and it stays true when the service has no
                // playlist, so the audioService calls below run only with a service present.
                sameAsPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    sameAsPlaying = false;
                }

                // The stored preferences win over whatever modes the loaded file carried.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist current = Audio515974_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // When the service was playing this playlist, it gets the new instance with
                    // resumePosition reset.
                    if (sameAsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateControls();
                    // Restart the flashing clock when the service is paused on this playlist,
                    // since a fresh playlist does not re-send a Paused broadcast.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                sameAsPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    sameAsPlaying = false;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist current = Audio515974_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameAsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshMenu();
            }
            else if ("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus name. Only ERROR_EXPANDING has an effect
                // here: it stops the refresh spinner started by expandPlaylist.
                String error = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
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

    /**
     * Share text for an item. Examples: "Song (Artist, Album, 1999)", "Song (Album)" or "Song",
     * followed by " " and the uri when the item is shareable. Without a title the uri alone is
     * used. A non-empty text is wrapped in the listening_to string; an empty one stays empty.
     */
    private String listeningText (AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                else {
                    text = title;
                }
                if (item.hasWebUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            }
            else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request code and track index first, because the rationale dialog and
     * onRequestPermissionsResult read them back. If storage permission is already granted, the
     * sound is set at once and the pending values are cleared.
     */
    private void requestTrackPermission (int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = trackIndex;
        int res = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (res != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, the system request is made only after the user
                // confirms; the request uses pendingRequestCode so the result routes to the same
                // sound type.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingPermissionCode = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio515974.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingPermissionCode = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel (DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingPermissionCode = -1;
                        }
                    });
            }
            else {
                // The result arrives in onRequestPermissionsResult, which takes the track index
                // from pendingPermissionCode.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Request codes map to sound types: 1 ringtone, 2 notification, 3 alarm. Other codes
            // set nothing but still clear the pending state.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than maxAge milliseconds.
     * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist (long maxAge) {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.action.LOAD", null, this, Audio515974_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515974_playlist.json");
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Used for live streams. A failed fetch is turned into the short info dialog.
     */
    public class MetadataCallback implements TrackInfoTask.Listener {
        Audio515974 activity;
        AudioItem item;

        public MetadataCallback (Audio515974 parent, AudioItem item) {
            this.activity = parent;
            this.item = item;
        }

        /**
         * The fetched stream metadata goes straight to the info dialog.
         */
        public void onTrackInfoReady (TrackInfo2 result) {
            activity.showTrackInfo(item, result);
        }

        public void onTrackInfoFailed () {
                // A failure is posted to the handler, so the empty dialog is built through
                // ParseErrorRunnable rather than inside the task's callback.
                activity.handler.post(new ParseErrorRunnable(activity, item));
        }
    }

    /**
     * Listener for non-live items. Any fetched result is ignored and an empty TrackInfo2 is shown,
     * so the dialog shows only the item's title and description.
     */
    public class StreamInfoCallback implements TrackInfoTask.Listener {
        Audio515974 activity;
        AudioItem item;

        public StreamInfoCallback (Audio515974 parent, AudioItem item) {
            this.activity = parent;
            this.item = item;
        }

        public void onTrackInfoReady (TrackInfo2 result) {
            activity.showTrackInfo(item, TrackInfo2.empty());
        }

        public void onTrackInfoFailed () {
                activity.handler.post(new ParseErrorRunnable(activity, item));
        }
    }

    /**
     * Clears the pending fetch state at once, then posts the dialog work to the handler: remove
     * the loading dialog, fill the trackInfo fields and show INFO_DIALOG. A result that is null or
     * is the empty() value compared by reference is treated as having no metadata.
     */
    private void showTrackInfo (AudioItem item, TrackInfo2 result) {
        pendingInfoTask = null;
        pendingFd = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run () {
                    removeDialog(LOADING_DIALOG);
                    if (result == null || result == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String cr = System.getProperty("line.separator");
                        // With a song title the dialog title becomes item title, a blank line,
                        // then the song. For example "Radio" and "Tune" give "Radio", line break,
                        // line break, "Tune".
                        trackInfoTitle = (result.getSongTitle().length() > 0) ?
                            item.title + cr + cr + result.getSongTitle() :
                            item.title;
                        // Five lines: online or offline, current and unique listeners, peak,
                        // maximum and bitrate, joined by the platform line separator.
                        trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + cr +
                                               getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + cr +
                                               getString(R.string.metadata_peak_listeners, result.peakListeners) + cr +
                                               getString(R.string.metadata_max_listeners, result.maxListeners) + cr +
                                               getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG);
                    // A live stream that yielded no metadata is remembered, so onPrepareDialog
                    // shows the empty dialog for that URL next time without fetching.
                    if (item.type.isLiveStream() && (result == null || result == TrackInfo2.empty()) && isNewBadHtml(item.url)) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    // Hands the loaded playlist to the audio service, keeping the playing track selected when it is the same playlist
    private void syncServicePlaylist (Playlist current) {
        if (audioService != null && current != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.refreshState();
                // Only a service playlist that differs from this one is reconciled; an unrelated
                // one makes the method return, leaving the service's playlist in place.
                if (!playingPlaylist.isEqualTo(playlist)) {
                    if (!playingPlaylist.isSameAs(current)) {
                        return;
                    }
                    int currentIndex = playingPlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only if it points at the service's
                    // current item. Otherwise the item is searched in current, first by identity
                    // and then by URL, giving -1 when absent.
                    if (currentIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = current.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = current.indexOfUrl(item.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An invalid index leaves current's own selection unchanged.
                    if (current.isValidIndex(currentIndex)) {
                        current.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the live playback state onto the playlist, and savePlaylistState later
                // persists it.
                current.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(current);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Static runnable that opens the info dialog with no metadata. It is posted to the handler
     * after a failed fetch or a failed asset open.
     */
    public static class ParseErrorRunnable implements Runnable {
        Audio515974 activity;
        AudioItem item;

        public ParseErrorRunnable (Audio515974 parent, AudioItem item) {
            this.activity = parent;
            this.item = item;
        }

        @Override
        public void run () {
            activity.showTrackInfo(item, TrackInfo2.empty());
        }
    }

    /**
     * Used when LOADING_DIALOG is prepared with no pending item: it clears the pending state and
     * dismisses the empty progress dialog.
     */
    public static class ResetRunnable implements Runnable {
        Audio515974 activity;

        public ResetRunnable (Audio515974 parent) {
            this.activity = parent;
        }

        @Override
        public void run () {
            activity.pendingItem = null;
            activity.pendingInfoTask = null;
            activity.dismissDialog(LOADING_DIALOG);
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. For example, lastBadHtml null
     * and "x" gives true, a second "x" after it was recorded gives false, and a null URI gives
     * false.
     */
    private boolean isNewBadHtml (String uri) {
        boolean newHtml = false;
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                newHtml = true;
            }
        }
        return newHtml;
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks that the file
     * exists at the service's cache path for that name.
     */
    private boolean isCachedFilePresent (String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    private void updateShuffleIndicator (Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            // SEQUENTIAL draws the shuffle icon in the dim indicator color; SHUFFLE keeps the
            // current icon and tints it with the full control color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is stored by name in the screen's preferences, with SEQUENTIAL as default; an
     * unknown stored name makes valueOf throw. The playlist and service fallbacks apply only when
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode () {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Changes the mode on this playlist and on the service's playlist, reshuffling both for
     * SHUFFLE. The service copy is not shuffled again when sharesOrderWith reports it shares this
     * playlist's order. The choice is persisted with commit, a synchronous write.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svc = (audioService != null ? audioService.getPlaylist() : null);
        if (svc != null) {
            svc.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = playlist == null || !svc.sharesOrderWith(playlist);
                if (needsShuffle) {
                    svc.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options-menu path passes null, so only the indicator button shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator (Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            // OFF shows the plain repeat icon in the dim color, ONE_TRACK the repeat-one icon and
            // ALL_TRACKS the plain icon, both in the control color.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    color = controlColor;
                    indicator.setColorFilter(colorPrimary);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup as getShuffleMode, under REPEAT_MODE with default OFF.
     */
    private Playlist.RepeatMode getRepeatMode () {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Pushes the mode to the service and to this playlist, redraws the indicator and persists it;
     * a null toastMessage shows nothing.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing the dialog goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause appears only when playVisible is true and
     * this playlist is the service's; for example, a service playing another playlist leaves the
     * play button visible.
     */
    private void updatePlayButtons (boolean playVisible) {
        boolean playerActive = (playVisible && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playerActive) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerActive) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used when the system write-settings permission is missing. Confirming opens the settings
     * screen for this package with request code 0x32, and onActivityResult continues with the
     * storage-permission step.
     */
    private void requestSettingsPermission (int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingPermissionCode = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev821064.app954568"));
                            startActivityForResult(intent, 0x32);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingPermissionCode = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingPermissionCode = -1;
                }
            });
    }

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it; empty messages are ignored.
     */
    private void showToast (String message) {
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

    private void setTotalTimeText (String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The 0xFFFFFFFF value means "derive it": the control color becomes the contrast of the
     * toolbar theme color. If no toolbar theme resolves, the previous controlColor stays.
     */
    private void applyThemeColors (int color) {

        if (color == 0xFFFFFFFF) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.contrastColor(ThemeUtils.getThemeColor(this, theme));
                this.controlColor = color;
            }
        }
        else {
            controlColor = color;
        }

        // The indicator color starts as the control color and, with a toolbar theme, becomes a
        // blend of theme and control colors, giving the off state of shuffle and repeat.
        indicatorColor = controlColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int themeColor = ThemeUtils.getThemeColor(this, theme);
            indicatorColor = ThemeUtils.blendColors(themeColor, controlColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(controlColor);
        }

        ImageView previousImage = (ImageView) findViewById(R.id.prev);
        if (previousImage != null) {
            previousImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(controlColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * for ringtones a phone radio. The first failure shows a long toast naming the sound type.
     */
    private void setAsSound (int listIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            AudioItem item = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
            }
            else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
                // SetRingtoneService receives the item, the playlist's audio folder and the sound
                // type, and reports back through the broadcasts SetRingtoneReceiver listens for.
                Intent requestIntent = new Intent(this, SetRingtoneService.class);
                requestIntent.putExtra("com.mivorio.dev821064.app954568" +
                    ".SetRingtoneService.AUDIO_ITEM", item);
                requestIntent.putExtra("com.mivorio.dev821064.app954568" +
                    ".SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                requestIntent.putExtra("com.mivorio.dev821064.app954568" +
                    ".SetRingtoneService.RINGTONE_TYPE", type);
                startService(requestIntent);
            }
        }
    }

    /**
     * Selects the row, looks its item up through the adapter and asks the service to play that
     * index. It does nothing when no item is found or no service is connected.
     */
    private void playTrack (int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(listIndex);
        }

        if (item != null) {
            if (audioService != null) {
                // The service takes this playlist and starts from the beginning rather than
                // resuming a saved position.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setContinuePlayback(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev821064.app954568" +
                        ".extra.TRACK_INDEX", listIndex);
                startService(intent);

                // Dropping the cached title view makes the next setTrackTitleText look it up
                // again.
                trackTitleView = null;
                // If the connection has been lost, the play intent is also used to rebind;
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateControls();
                }
            }
        }
    }

    private void setCurrentTimeText (String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName (int type) {
        int typeNameId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }

    private void setTrackTitleText (String text) {
        // statusText is kept even when the view is missing, because the receivers compare it with
        // the no_track text and onSaveInstanceState stores it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName className, IBinder binder) {
            // The binder holds a reference to the service; the result may be null, and the null
            // checks below cover that.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // sync the service with this playlist finally
            if (playlist != null && audioService != null) {
                // An empty service gets this playlist. A service already holding the same playlist
                // keeps its instance, and this screen and its adapter adopt that instance so both
                // edit one object.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending track from the launch intent wins over autoPlayPending; both are
                // cleared once playback is requested.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected (ComponentName className) {
            // Only the flag drops here; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheServiceBound = true;
            // The cache file is selected before this screen's own cache file is merged into it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio515974_cache.dat");
        }

        @Override
        public void onServiceDisconnected (ComponentName className) {
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Each tick shows or hides the current-time label, which makes it flash while paused;
     * resetTitleBlink stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run () {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run () {
            // Polls the service position, and reposts itself every 1000 ms only while the service
            // is playing, so the loop ends by itself on pause or stop. A position of -1 shows
            // 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Preferences shared under a fixed name hold shuffle and repeat modes. Scroll position and
     * current track go to getPreferences, which is scoped to this activity.
     */
    private SharedPreferences getPrefs () {
        return getSharedPreferences("com.mivorio.dev821064.app954568.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row (-1 becomes 0), the playlist's player state and its
     * current index. Nothing is written before the layout manager exists.
     */
    private void savePlaylistState () {
        int position = 0;
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            position = firstVisibleItem;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void refreshList () {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later refreshes only swap its playlist so the view keeps
        // its adapter.
        if (recyclerView.getAdapter() == null) {
            int rowLayoutId = R.layout.audio_list_row_audio515974;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                playlist, rowLayoutId);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved by savePlaylistState, or row 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // sync the service with this playlist finally
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or is paused on a different
                // playlist, so a playlist already playing or paused here is not restarted.
                // autoPlayTrack is cleared even when it did not play.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaying)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist isSameAs
     * this one.
     */
    private boolean isPlayingPlaylist () {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = (playlist.isSameAs(audioService.getPlaylist()));
        }
        return playing;
    }

    private void savePlaylist () {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.action.SAVE", null, this, Audio515974_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515974_playlist.json");

        // The manager saves whatever playlist was set as current, so it must be set before the
        // intent starts.
        Audio515974_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void resetTitleBlink () {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Before Android M there is no runtime write-settings permission, so this is true there.
     */
    private boolean canWriteSettings () {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    private boolean isPhone () {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE makes it
        // false.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh action view as a progress indicator. Before the menu exists it only
     * records the request in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshMenu () {
        MenuItem item = refreshMenuItem;
        boolean startProgressWhenReady = true;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(item);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    private void hideRefreshMenu () {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Publishes an empty AUTOMATIC playlist with the saved modes as the manager's current one,
     * then asks the manager to fill it from the four resource arrays and save it. The answer is a
     * PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist () {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio515974_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.prefix = "Audio515974/playlist_954568_821064_515974";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist expandable = builder.build();

        Audio515974_PlaylistManager.setCurrentPlaylist(expandable);

        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515974_track_files);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515974_track_titles);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515974_track_descriptions);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515974_track_types);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515974_playlist.json");
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshMenu();
    }

    /**
     * The seek bar is looked up again each call because onStop clears it. Without a service or
     * with another playlist playing, everything resets to 0:00 and the no_track title.
     */
    private void updateControls () {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                // Before the player is prepared there is no duration, so only the progress is
                // reset.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no view is cached, no text
                    // is stored, or the placeholder is showing, so an error message set by the
                    // receiver stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String position = "0:00";
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        position = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(position);

                    position = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        position = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(position);

                    // Starts the 1000 ms polling loop in progressUpdater while playback runs.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch (SeekBar arg0) {
                        }

                        @Override
                        public void onStartTrackingTouch (SeekBar arg0) {
                        }

                        @Override
                        public void onProgressChanged (SeekBar arg0, int progress, boolean fromUser) {
                            // Only drags by the user act: the label follows the thumb, and the
                            // service seeks only when it is playing this playlist.
                            if (fromUser && audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    });
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    @Override
    public void onClick (View view) {
        if (view != null) {
            int listIndex = 0;
            int resId = view.getId();
            // Play hands this playlist to the service and requests its current index, or index 0
            // when there is no playlist.
            if (resId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    listIndex = (playlist != null) ? playlist.getCurrentIndex() : listIndex;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", listIndex);
                    intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (resId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (resId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (resId == R.id.prev) {
                // Previous and next go to the service while it plays this playlist; otherwise they
                // only move this playlist's selection and redraw, and with no playlist they show
                // an error.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (resId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (resId == R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE, with a toast for the new
                // state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (resId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (mode) {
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
    }

    /**
     * Every entry uses the track position as item id and the action as group id: 6 info, 1
     * ringtone (phones only), 2 notification, 3 alarm, 4 share. onContextItemSelected decodes them
     * the same way.
     */
    @Override
    public final void onPlaylistItemContextMenu (ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && isPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onPlaylistItemClick (int position) {
        // Negative positions, such as a click on a row no longer bound to data, are ignored.
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem menuItem) {

        int trackIndex = menuItem.getItemId();    // this is really the track index
        // -1 is not a track index, so that item goes to the base class.
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        boolean handled = true;

        switch (menuItem.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to decide which lookup to start.
                        pendingItem = item;
                        showDialog(LOADING_DIALOG);    // this will cause onPrepareDialog to start the track info retrieval task
                    }
                }
                break;

            // Download then play. A play intent for this track, with playlist id, manager prefix,
            // title and a PendingIntent that reloads the saved playlist, is wrapped in a
            // PendingIntent and given to the cache service to fire once the download completes.
            // Fresh IdGenerator request codes keep separate PendingIntents from being merged.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        int playId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = trackItem.title;

                        Intent intent = new Intent("com.mivorio.dev821064.app954568.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            String playlistId = playlist.id;
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_ID", playlistId);
                        }
                        String prefix = Audio515974_PlaylistManager.getActionPrefix();
                        intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio515974_PlaylistManager.buildLoadIntent(this, "Audio515974_playlist.json");
                        int id = IdGenerator.next();
                        PendingIntent actionIntent = PendingIntent.getService(this, id, loadIntent, 0);
                        intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT", actionIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, playId, intent, 0);
                        if (pendingIntent != null) {
                            // Without a bound cache service the same request goes as a DOWNLOAD
                            // intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url, false, true, pendingIntent);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, for cacheable non-live items, through the bound service or a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.url);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", trackItem.url);
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (sameAsPlaying && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (sameAsPlaying && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Restart: the current playing track seeks to 0 and its saved progress is reset; any
            // other row only has its saved progress reset, which needs the cache service.
            case 18:
                boolean updateAdapter = false;
                if (audioService != null && playlist != null) {
                    boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (sameAsPlaying && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                        }
                        updateAdapter = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                        updateAdapter = true;
                    }

                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(trackItem.url);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", trackItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            // Setting a sound first needs write-settings access (Android M and later), then
            // storage permission, which requestTrackPermission handles; both steps carry the
            // request code and track index.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestTrackPermission(1, trackIndex);
                    }
                    else {
                        requestSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestTrackPermission(2, trackIndex);
                    }
                    else {
                        requestSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestTrackPermission(3, trackIndex);
                    }
                    else {
                        requestSettingsPermission(3, trackIndex);
                    }
                }
                break;

            // Shares the item's listening text, or an app-name message when that text is empty.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String text = listeningText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Live streams are fetched only for URLs not recorded in lastBadHtml; a recorded URL shows
        // the empty dialog at once. After recreation, the restored pendingItem lets a re-shown
        // loading dialog restart the fetch.
        if (id == LOADING_DIALOG) {
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.url)) {
                        pendingItem = item;

                        MetadataCallback callback = new MetadataCallback(this, item);
                        TrackInfoFetchTask task = new TrackInfoFetchTask(callback);
                        pendingInfoTask = task;
                        task.execute(item.url);
                    } else {
                        this.showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;

                    StreamInfoCallback callback = new StreamInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingInfoTask = task;
                        try {
                            String assetPath = item.url;
                            // Asset paths sit under the playlist's audio folder when one is set.
                            // For example, folder "music" and url "a.mp3" open "music/a.mp3".
                            if (playlist != null && playlist.audioFolder != null && !"".equals(playlist.audioFolder)) {
                                assetPath = playlist.audioFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                            pendingFd = descriptor;
                            task.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ParseErrorRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingInfoTask = task;
                        task.execute(item.url);
                    }
                }
            } else if (handler != null) {
                handler.post(new ResetRunnable(this));
            }
        } else if (id == INFO_DIALOG) {
            // Each section's heading, divider and text are shown only when its value is non-empty,
            // and hidden otherwise. A missing title shows the track_has_no_title text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View line;
                TextView text;
                View heading;
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    line = trackInfoView.findViewById(R.id.artist_line);
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    line = trackInfoView.findViewById(R.id.artist_line);
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    line = trackInfoView.findViewById(R.id.album_line);
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    line = trackInfoView.findViewById(R.id.album_line);
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    line = trackInfoView.findViewById(R.id.year_line);
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    line = trackInfoView.findViewById(R.id.year_line);
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    line = trackInfoView.findViewById(R.id.description_line);
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted so it runs after the dialog lays out its text;
                            // trackInfoScrollY comes from onSaveInstanceState or 0.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    line = trackInfoView.findViewById(R.id.description_line);
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first grant result is checked, since a single permission was requested;
                // the track index comes from pendingPermissionCode.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int pending = pendingPermissionCode;
                    setAsSound(pending, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int pending = pendingPermissionCode;
                    setAsSound(pending, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int pending = pendingPermissionCode;
                    setAsSound(pending, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared whether the permission was granted or not.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if access is now granted, the stored codes continue
        // into the storage-permission step; otherwise the request is dropped.
        if (requestCode == 0x32) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                    requestTrackPermission(pendingRequestCode, pendingPermissionCode);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate (Bundle icicle) {
        super.onCreate(icicle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        int resId = R.string.Audio515974_activity_title;
        setToolbarTitle(resId);

        // Inflates the music controls into the stub; if that yields nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        RecyclerView.LayoutManager layoutManager = this.layoutManager;
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == 0xFFFFFFFF) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // showingTrack is true when the info dialog was open or a lookup was pending, and that
        // chooses the max age passed to loadPlaylist below.
        boolean showingTrack = false;
        if (icicle != null) {
            showingTrack = icicle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrack;
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrack = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            boolean expandable = icicle.getBoolean("PlaylistIsExpandable");
            playlistExpandable = expandable;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh create, so recreation does not start the
        // track again.
        if (intent != null && icicle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle: an expandable playlist is loaded from its saved file (max age
        // 86400000 ms, or 0 while the info dialog is involved); otherwise the list is built
        // directly from the resource arrays with the saved modes.
        if (!Audio515974_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio515974_track_types, R.array.Audio515974_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showingTrack ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.prefix = "Audio515974/playlist_954568_821064_515974";
                builder = builder.fromResources(this,
                    R.array.Audio515974_track_files,
                    R.array.Audio515974_track_titles,
                    R.array.Audio515974_track_descriptions,
                    R.array.Audio515974_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                builder.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                builder.repeatMode = repeatMode;
                String id = getClass().getName();
                builder.ownerClassName = id;
                Playlist p = builder.build();
                playlist = p;
                refreshList();
            }
        }
        else {
            // While the manager is busy, its broadcast delivers the playlist later; the refresh
            // spinner is shown if it is expanding.
            if (icicle == null) {
                playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio515974_track_types, R.array.Audio515974_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio515974_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Hardware volume keys control the music stream on this screen
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, bannerLayout);

        // The display rotation at creation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme-derived colors apply until onToolbarSwatchReady supplies the toolbar's label
        // color.
        applyThemeColors(0xFFFFFFFF);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item stays only while shareVisible is set, and the refresh item only while
        // needRefreshAction is set; a spinner requested earlier is replayed once refreshMenuItem
        // is known.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            // The shuffle choices set handled, so the base class does not receive them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices count as handled only with a playlist; without one they fall
                // through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // Share text comes from the service's now-playing text plus the item URL when it
                // is a web URL. For example "Song" with a web item gives the listening_to text
                // followed by a space and the URL. Without a prepared service it comes from the
                // playlist's current item.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasWebUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.url;
                    }
                }
                else if (playlist != null) {
                    int playingIndex = playlist.getCurrentIndex();
                    if (playingIndex != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        text = listeningText(item2);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent appShare = new Intent(Intent.ACTION_SEND);
                appShare.setType("text/plain");
                appShare.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(appShare);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it when
                // the expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
            else {
                return true;
            }
        }
        else {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = submenu.findItem(id);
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
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained across a configuration change; onPause
        // resets it.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog;
        switch (id) {
            case INFO_DIALOG:
                // The view is inflated once and kept in trackInfoView, where onPrepareDialog fills
                // it and onSaveInstanceState reads its scroll. OK and cancel both end
                // showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (final DialogInterface dialog, final int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel (final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case LOADING_DIALOG:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        // Cancelling interrupts the lookup, closes any open asset descriptor and
                        // removes the dialog, so the next show builds a fresh one; an
                        // already-closed descriptor is ignored.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            if (pendingFd != null) {
                                try {
                                    pendingFd.close();
                                } catch (IOException e) {
                                    // already closed
                                }
                                pendingFd = null;
                            }
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(LOADING_DIALOG);
                        }
                    }
                });

                dialog = pdialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Reloads the content ad into the same banner layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, bannerLayout);
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Audio515974_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected  boolean isDetailActivity () {
        return false;
    }

    @Override
    protected boolean isParentReachable () {
        // The shared static checker decides this with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    protected void onDestroy () {
        // A lookup still running is cancelled so its callback does not post into a destroyed
        // activity.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause () {
        super.onPause();

        // The scroll position is saved on every pause, so it survives leaving the screen even
        // without a stop.
        savePlaylistState();

        activityRetained = false;
    }

    /**
     * On return, the list is refreshed from the manager's stored status: EXPANDED expands again,
     * SAVED reloads with the same max age as onCreate.
     */
    @Override
    protected void onRestart () {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio515974_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys must match those read in onCreate, including "LastBad7Html". The dialog's scroll
        // offset is captured only while the info dialog is showing.
        AudioItem item = pendingItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart () {
        super.onStart();

        // playerType is read from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped when a connection exists or is pending; serviceBinding is raised
        // first to mark it pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev821064.app954568.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside, so the cache actions of the row menu reach it.
        if (!cacheServiceBound) {
            // cacheServiceBound takes bindService's return value, so a failed bind is retried on
            // the next start.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // it back to null, so starts and stops pair up.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515974.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date immediately, since no state broadcast may arrive if
        // playback is idle.
        updateControls();
    }

    @Override
    protected void onStop () {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio515974_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even while binding is pending, and resets both flags so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // Cached views are dropped; the receivers and updateControls look them up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady (int backgroundColor, int labelColor) {
        // 0xFFFFFFFF means no background color, so the controls bar keeps its own; the label color
        // always goes to applyThemeColors, where that same value means "derive from theme".
        if (backgroundColor != 0xFFFFFFFF) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(labelColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView () {
        // Base-class hook that supplies this screen's layout, audio_main.
        int resId = R.layout.audio_main;
        setContentView(resId);
    }
}
