/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, seek, skip, shuffle and repeat requests to a bound playback service, while a
 * bound cache service tracks downloads for each row. Playback and playlist-manager state comes
 * back as local broadcasts; their receivers and both service bindings are set up in onStart and
 * released in onStop. The playlist object is shared: when the playback service already holds a
 * matching playlist the activity adopts that instance, otherwise it hands its own to the service.
 * Row context menus offer track info, downloads and setting a track as ringtone, notification or
 * alarm sound, with the pending request kept in two fields across the permission round trip.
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
 * Serves as the click listener for the transport buttons and as both the item-click and the
 * context-menu listener of the playlist adapter, which is why refreshPlaylistView passes this
 * activity to the adapter three times.
 */
public class Audio516323 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //region data members

    private static boolean analyticsEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    /**
     * -1 means the label resource has not been resolved yet; onCreate fills it once from AppInfo,
     * and the share actions use it for the fallback text when no track text can be built.
     */
    int appLabelId = -1;
    /**
     * Set only when the playback connection reports in, and cleared in onDestroy; almost every
     * method null-checks it because commands can arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSession playbackHelper;
    /**
     * The playlist shown in the list; it can be replaced by the service's matching instance, by
     * the manager's shared playlist after a load or expand, or built directly from resources in
     * onCreate.
     */
    private Playlist playlist;
    /**
     * Its adapter is created lazily in refreshPlaylistView, so code that reads getAdapter() must
     * allow for null until a playlist has been shown.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose action view is expanded as a busy indicator while the playlist is expanding;
     * it is null whenever the options menu was built without the refresh item.
     */
    private MenuItem refreshItem;

    private SeekBar seekBar;
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none; it is consumed
     * once, either by onServiceConnected or by refreshPlaylistView, and reset to -1 so it never
     * replays.
     */
    private int autoPlayTrack = -1;
    /**
     * Holds the context-menu group that started a sound request: 1 ringtone, 2 notification, 3
     * alarm. It stays set across the settings screen or permission dialog and is reset to -1 once
     * the request ends.
     */
    private int pendingRequestType = -1;
    /**
     * Row position of the track awaiting a ringtone, notification or alarm request; paired with
     * pendingRequestType and reset to -1 at the same points.
     */
    private int pendingRequestTrack = -1;

    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    /**
     * Tint for active controls and text; replaced in applyThemeColors, either from the toolbar
     * theme or from the colour passed in by onToolbarSwatchReady.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors derives it from
     * primaryColor and the toolbar theme colour.
     */
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * pendingResync asks for track 0 to start once the service and playlist are both ready;
     * progressPending records that the refresh indicator should show before the menu item exists;
     * playlistExpandable marks a playlist that is loaded and expanded through the playlist manager
     * instead of being built directly.
     */
    private boolean serviceBound = false, cacheBound, pendingResync, progressPending, playlistExpandable, shareMenuVisible;
    /**
     * True while the track info dialog (id 2) is open; cleared by its OK button or cancel, and
     * saved across recreation so the dialog contents can be rebuilt.
     */
    boolean showingTrackInfo;
    /**
     * Set just before bindService so that another onStart before the connection arrives does not
     * bind twice; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBindRequested = false;
    /**
     * These four flags decide which sound and share entries the row context menu offers, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * Decides whether the refresh item stays in the options menu; set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Phase of the blinking current-time label, flipped on every blink tick.
     */
    private boolean titleVisible = false;
    /**
     * Set when a configuration-change instance is being retained and reset on the next onPause.
     */
    private boolean configChanging;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track placeholder to decide whether a stop or a new now-playing text should clear the
     * title.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    // Information for track info dialogs
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied after
     * the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Field values shown by the track info dialog; showTrackInfo fills them and onPrepareDialog
     * turns each empty one into a hidden section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose metadata is being fetched; it is saved across recreation so the fetch restarts
     * when the progress dialog is shown again, and cleared when the fetch ends or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch, if any; cancelled by the progress dialog's cancel and by
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Asset descriptor opened for an asset track's metadata read, closed when the progress dialog
     * is cancelled.
     */
    AssetFileDescriptor trackInfoFd;
    /**
     * URL of the last live stream whose metadata fetch failed. isNewHtml compares against it, so
     * the same stream skips the network fetch next time and shows empty info at once; it is
     * written from the failure callback, hence volatile.
     */
    volatile String lastBadHtml;

    // Display rotation at creation time
    private int displayRotation = -1;

    /**
     * Connection to the playback service; its callback reconciles the activity's playlist with the
     * service's and starts any autoplay that was waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the binder's reference, which may yield null, so
            // the steps below check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;

            // Refresh the UI
            updatePlayerUi();

            // A paused service on this playlist is shown by blinking the current time, just as a
            // Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Pass the playlist to the service if it's missing, otherwise adopt the service's matching playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Reset resume state so adopting the playlist does not resume or continue
                        // from an earlier position.
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            // The adapter is pointed at the adopted instance so row states follow
                            // the service's current index.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                }

                // An autoplay index from the intent wins over a pending resync; both are cleared
                // here so refreshPlaylistView does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingResync = false;
                } else if (pendingResync) {
                    playTrack(0);
                    pendingResync = false;
                }
            }

            // Icons are refreshed last because getShuffleMode and getRepeatMode may fall back to
            // the service once it is bound.
            updateModeIcons();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service reference stays until onDestroy, so the next
            // onStart sees the connection as unbound and binds again.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service used by the download, delete, cancel and rewind row actions
     * and by CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;

            // The shared cache file is selected first, then this activity's own cache file is
            // merged into it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio516323_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // On an unexpected disconnect the flag is cleared so onStart binds again;
            // audioCacheService keeps its old value.
            cacheBound = false;
            playbackHelper = null;
        }
    };

    /**
     * Blinks the current-time label while paused: each tick toggles its visibility,
     * startTitleBlink starts it and stopTitleBlink stops it and leaves the label visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Blink the current time while in the paused state
            if (currentTimeView != null) {
                // titleVisible starts false, so the first tick hides the label and flips the flag
                // to true, and the next tick shows it again.
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Pulls the playback position into the seek bar and time label once a second. It reschedules
     * itself only while the service reports playing and the seek bar exists, so pausing, stopping
     * or onStop (which nulls seekBar) ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                final int pos = audioService.getPosition();
                // A position of -1 means the service has none; the seek bar then gets -1, which
                // the widget clamps to its minimum, and the label shows "0:00".
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                // The next tick is posted on the seek bar's own queue, so it runs on the UI thread
                // one second later.
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Synchronizes the cache states of the playlist items with the cache and playback services.
     */
    /*package*/ final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Back-reference through which the background pass reads the playlist and both services.
         */
        Audio516323 activity;

        @Override
        protected final Object doInBackground(Object... objects) {
            // Becomes true as soon as any cache entry is changed, telling onPostExecute to redraw
            // the list.
            boolean retval = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Auto-cache decides whether downloaded files are trusted; fetch-queued decides
                // whether queued items start downloading during this pass.
                final boolean keepCached = CacheSettings.isAutoCacheEnabled();
                final boolean autoPlay = CacheSettings.isFetchQueuedEnabled();

                if (activity.audioService != null) {
                    // With a different playlist in the service, currentItem is the empty item, so
                    // no row counts as current and every playing or streaming mark is reset below.
                    final boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();

                    // The loop checks for cancellation on each row so onStop can end a long pass
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            // Cache entries are keyed by the item URL.
                            final String cacheKey = item.url;
                            final boolean isCurrent = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.isTracked(cacheKey)) {
                                final CacheItem entry = activity.audioCacheService.getItem(cacheKey);

                                // Reconciles the downloaded flag with the file on disk: a flagged
                                // entry is unflagged unless auto-cache is on and the file exists.
                                // An entry in state DOWNLOADED but not flagged is flagged when its
                                // file is present and auto-cache is on, otherwise reset to NONE.
                                if (entry.downloaded) {
                                    if (!(keepCached && activity.isCachedFilePresent(entry.fileName))) {
                                        activity.audioCacheService.setDownloaded(cacheKey, false);
                                        retval = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFilePresent(entry.fileName)) {
                                        activity.audioCacheService.setDownloaded(cacheKey, true);
                                    } else {
                                        // missing file - reset state
                                        activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    retval = true;
                                }

                                // The state is read from the entry fetched at the start of this
                                // row.
                                final CacheItem.CacheState state = entry.state;

                                // Queued entries start downloading only when fetch-queued is
                                // enabled and the item is cacheable and not a live stream.
                                if (autoPlay && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    retval = true;
                                }
                            }

                            // The service's current track gets its live status: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped current track
                            // is left as the steps above set it.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                    }
                                    retval = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                    retval = true;
                                }
                            }
                        }
                    }
                } else {
                    // No playback service, so only the cached file states are checked
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String cacheKey = item.url;
                            if (activity.audioCacheService.isTracked(cacheKey)) {
                                final CacheItem entry = activity.audioCacheService.getItem(cacheKey);
                                if (entry.downloaded) {
                                    if (keepCached && activity.isCachedFilePresent(entry.fileName)) {
                                        // Flagged entry with its file present and auto-cache on:
                                        // nothing changes and retval stays as it was.
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(cacheKey, false);
                                } else {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Unflagged entries in any state other than DOWNLOADED
                                        // need no reconciliation.
                                        continue;
                                    }
                                    if (keepCached && activity.isCachedFilePresent(entry.fileName)) {
                                        activity.audioCacheService.setDownloaded(cacheKey, true);
                                    } else {
                                        // missing file - reset state
                                        activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the setDownloaded or setStatus calls
                                // above, so a change was made.
                                retval = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result is boxed because the task's result type is Object.
            return new Boolean( retval );
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean retval = (Boolean) result;
            // Runs on the UI thread; a cancelled task or a pass that changed nothing skips the
            // redraw.
            if (!isCancelled() && retval && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored while the service plays some other playlist, so its state
            // never overwrites this screen's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state extra must name a PlaybackState constant, since valueOf throws for a null
            // or unknown name.
            if ("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED".equals(action)) {
                final String stateAsString = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.STATE");
                intent.getIntExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateAsString)) {
                    // Preparing shows the coming track's title, shows the pause button, stops
                    // blinking and zeroes the position.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress( 0 );
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped clears the title unless it is already the no_track placeholder, so
                    // an error message shown earlier does not survive the stop.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString( R.string.no_track ))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing rebuilds the whole player UI, which sets the seek bar range and
                    // starts the progress updater.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Rows show per-track playback state, so every state change redraws the list.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }

            // Seek broadcasts update the bar and label directly without waiting for the next
            // progress tick.
            if ("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int newPos = intent.getIntExtra("com.mivorio.dev821064.app954568.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTimeText(TimeFormatter.format(newPos));
                }
                return;
            }

            // An empty now-playing text becomes the no_track placeholder. A non-empty one is
            // blanked while the service is stopped and the current title is something other than
            // the placeholder, so a stopped player keeps a cleared title.
            if ("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString( R.string.no_track );
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString( R.string.no_track ))) {
                    title = "";
                }
                setTrackTitle(title);
                return;
            }

            // Only ERROR broadcasts reach this branch; their message, when present, replaces the
            // track title.
            if (!"com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev821064.app954568.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle( message );
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev821064.app954568.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A loaded playlist replaces the current one. The service is re-given the playlist
            // only when it exists and either holds no playlist or one that isSameAs the current
            // one; the && binds tighter than ||, so a service on some other playlist is left
            // alone.
            if ("com.mivorio.dev821064.app954568.Audio516323.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Try to restore the current selection and repeat/shuffle states
                boolean resyncService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    resyncService = false;
                }
                // Modes are read from the preferences before the swap, so the user's saved shuffle
                // and repeat modes override whatever the loaded file carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the playlist over through this static slot.
                final Playlist sharedPlaylist = Audio516323_PlaylistManager.getSharedPlaylist();

                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the new playlist to the service, restoring the current selection when
                    // the service's playlist overlaps it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    // The merged playlist, with the preference modes applied, is written back
                    // through the manager.
                    savePlaylist();
                    if (resyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerUi();

                    // A paused service on this playlist shows as a blinking time, matching what
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }

            if ("com.mivorio.dev821064.app954568.Audio516323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
                return;
            }

            // Same swap as a load, minus the save and the player UI refresh; the manager was
            // already told to save after expanding.
            if ("com.mivorio.dev821064.app954568.Audio516323.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Try to restore the current selection and repeat/shuffle states
                boolean resyncService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    resyncService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist sharedPlaylist = Audio516323_PlaylistManager.getSharedPlaylist();

                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();
                    if (resyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The busy indicator stops whether or not a shared playlist was available.
                stopRefreshAction();
                return;
            }

            // Only ERROR broadcasts reach the status switch; the status extra must name a
            // PlaylistStatus constant, and only an expand failure changes the UI by stopping the
            // busy indicator.
            if (!"com.mivorio.dev821064.app954568.Audio516323.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev821064.app954568.Audio516323.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringStatus = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    switch (PlaylistStatus.valueOf(stringStatus)) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAction();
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

    //endregion

    //region Overrides of MivorioActivity

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list scroll position and player state are saved on every pause so
        // refreshPlaylistView and later launches can restore them.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag records that this stop belongs to a configuration change; onPause clears it
        // again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The metadata item is only saved while a fetch is under way; restoring it makes onCreate
        // treat the track info as pending.
        if (trackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        // The key must match the one read back in onCreate.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollview = trackInfoView.findViewById( R.id.scrollview );
                if (scrollview != null) {
                    // The live scroll offset is captured only while the info dialog is open, so a
                    // closed dialog keeps its previous offset.
                    trackInfoScrollY = scrollview.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Saved so a busy indicator requested before the menu existed is still shown after
        // recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        // All broadcast receivers of this screen are registered on this local manager in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle( R.string.Audio516323_activity_title );

        // The transport controls live in a stub; the -1 inflated id equals View.NO_ID, so the
        // inflated root keeps the id from its own layout. An inflate that yields null hides the
        // stub.
        final ViewStub musicControls = (ViewStub) findViewById( R.id.music_controls );
        if (musicControls != null) {
            musicControls.setLayoutResource( R.layout.music_controls );
            musicControls.setInflatedId( -1 );
            if (musicControls.inflate() == null) {
                musicControls.setVisibility( View.GONE );
            }
        }

        // Buttons are looked up only when not already cached, and each missing view is skipped so
        // a layout without it does not crash.
        if( playButton == null) playButton = (ImageButton) findViewById( R.id.play );
        if( playButton != null) playButton.setOnClickListener( this );

        if( pauseButton == null) pauseButton = (ImageButton) findViewById( R.id.pause );
        if( pauseButton != null) pauseButton.setOnClickListener( this );

        final ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
        if( prevButton != null) prevButton.setOnClickListener( this );

        final ImageButton nextButton = (ImageButton) findViewById( R.id.next );
        if( nextButton != null) nextButton.setOnClickListener( this );

        final ImageButton indicatorShuffle = (ImageButton) findViewById( R.id.indicator_shuffle );
        if( indicatorShuffle != null) indicatorShuffle.setOnClickListener( this );

        final ImageButton indicatorRepeat = (ImageButton) findViewById( R.id.indicator_repeat );
        if( indicatorRepeat != null) indicatorRepeat.setOnClickListener( this );

        playlistView = (RecyclerView) findViewById( R.id.recycler );
        // Row count changes never resize the RecyclerView itself, which lets it skip a relayout on
        // data changes.
        playlistView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        playlistView.setLayoutManager(layoutManager);

        // The app label id is resolved once and then reused for share texts.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getAppNameResId( this );
        }

        // Track info counts as pending when the dialog was open or a metadata fetch was running at
        // recreation; the choice of load age below depends on it.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored item means a fetch was cut short; the restored progress dialog triggers
            // onPrepareDialog, which starts the fetch again.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text, which may be an error message rather than a track
            // name.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Launch extras are only read on a fresh start, so a rotation never replays the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared each time; nothing in this activity sets it back to true.
        pendingResync = false;

        // When the manager is idle: an expandable playlist is loaded from its saved file through
        // the manager, and any other playlist is built directly from the four resource arrays and
        // shown at once.
        if (!Audio516323_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio516323_track_types, R.array.Audio516323_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; a pending track info request passes
                // an age of 0 instead.
                long maxAgeMs = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                loadPlaylist(maxAgeMs);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.prefix = "Audio516323/playlist_954568_821064_516323";
                // fromResources reads the file, title, description and type arrays in that order,
                // and the builder then gets the user's modes and this class as owner.
                final Playlist.PlaylistExpander resources = expander.fromResources( this, R.array.Audio516323_track_files, R.array.Audio516323_track_titles, R.array.Audio516323_track_descriptions, R.array.Audio516323_track_types );
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();

                refreshPlaylistView();
            }
        } else {
            // With the manager already busy, the expandable flag is recomputed only on a fresh
            // start; a recreated activity kept it in the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio516323_track_types, R.array.Audio516323_track_files);
                needRefresh = playlistExpandable;
            }

            // An expand in progress shows the busy indicator now, or marks it pending until the
            // menu exists.
            if (Audio516323_PlaylistManager.isExpanding( this )) {
                updateRefreshAction();
            }
        }

        // Set the volume control keys to work for this activity
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // load the ad banner
        AdManager.loadContentAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A null display leaves the rotation at -1.
        if (display != null) displayRotation = display.getRotation();

        // -1 tells applyThemeColors to derive the tint from the toolbar theme instead of a
        // supplied colour.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio516323_activity_title );
    }

    /**
     * A background of -1 means no swatch colour, so only the foreground tint is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            final LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
            if (musicControls != null) {
                musicControls.setBackgroundColor( toolbarColor );
            }
        }

        applyThemeColors( primaryColor );
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is answered by the shared static checker for the "material" parent.
        return parentReachability.isReachable( this, "material" );
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled so its callback does not post dialogs to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Binding, receiver registration and a player UI refresh happen on every start, because onStop
     * tears all of them down.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so a changed preference takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType( this );

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent( "com.mivorio.dev821064.app954568.audio.action.START", null, this, AudioService.class );
            // The player type sent to the service is always 0 here, whatever playerType holds.
            intent.putExtra( "com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0 );
            bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
        }
        // The cache service is bound alongside, so the cache actions of the row menu reach it.
        if (!cacheBound) {
            // cacheBound takes bindService's return value, true once binding has started, so
            // onStop unbinds even when the connection never reported in.
            cacheBound = bindService( new Intent( "com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class ),
                    cacheConnection, Context.BIND_AUTO_CREATE );
        }

        // Each receiver is created only when null; onStop nulls them, so exactly one registration
        // exists per started period.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev821064.app954568.broadcast.ERROR" );
            // The default category is added so broadcasts carrying it still match the filter.
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "com.mivorio.dev821064.app954568.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver( setRingtoneReceiver, intentFilter );
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev821064.app954568.Audio516323.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "com.mivorio.dev821064.app954568.Audio516323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.mivorio.dev821064.app954568.Audio516323.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.mivorio.dev821064.app954568.Audio516323.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.mivorio.dev821064.app954568.Audio516323.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver( playlistManagerReceiver, intentFilter );
            }
        }

        // Brings the controls up to date with whatever the service held while the screen was
        // stopped.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio516323_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // The cache sync pass is cancelled; its onPostExecute then skips the redraw.
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // Unbinds when either connected or a bind is still in flight, and clears both flags so the
        // next onStart binds fresh.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Blinking stops and leaves the time visible before the views are released.
        stopTitleBlink();

        // Dropping seekBar ends the progress updater chain, and dropping trackTitleView makes
        // setTrackTitle look the view up again after restart.
        trackTitleView = null;
        seekBar = null;

        // The busy indicator is collapsed and any pending request for it is dropped.
        stopRefreshAction();
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad is requested again because the first attempt in onCreate may have come too early.
        super.onDelayedAdLoad();

        // Just in case we missed the initial attempt...
        AdManager.loadContentAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        final int itemId = item.getItemId();

        switch (itemId) {
            // This entry always answers with the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;
            }

            // Refresh first saves the scroll position and player state, then expands the playlist
            // again from resources.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Each menu id maps to one repeat mode; without a playlist the selection is not
            // handled here and falls through to the superclass.
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    if (itemId == R.id.repeat_mode_all) {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    } else if (itemId == R.id.repeat_mode_off) {
                        repeatMode = Playlist.RepeatMode.OFF;
                    } else {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    }

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            // Builds share text: from a prepared service, "listening to" plus its now-playing text
            // with the item's web URL appended after a space; otherwise from the playlist's
            // current item; otherwise "listening to" plus the app name.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String fallbackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it is skipped like an
                    // empty text.
                    if (fallbackTitle != null && fallbackTitle.length() > 0 && !fallbackTitle.equals( getString( R.string.no_track ) )) {
                        nowPlaying = getString( R.string.listening_to, fallbackTitle );
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUrl()) {
                        if (nowPlaying.length() > 0) nowPlaying = nowPlaying + " ";
                        nowPlaying = nowPlaying + audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString( R.string.listening_to, AppInfo.getAppName( this, appLabelId ) );
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction( Intent.ACTION_SEND );
                sendIntent.setType( "text/plain" );
                sendIntent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
                startActivity( sendIntent );

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode;

                if (itemId == R.id.shuffle_mode_off) {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                } else {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                }

                setShuffleMode(newMode, null);
                handled = true;
                break;
            }

            // Stop is sent as a service command so the service handles it through its own stop
            // action.
            case R.id.stop: {
                if (audioService != null) {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                handled = true;
                break;
            }

            default:
                break;
        }

        // Unhandled items go to the superclass and its answer is returned as is.
        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist row position set in onPlaylistItemContextMenu, and the
        // group id selects the action.
        int position = item.getItemId();
        // Items with no position id belong to other menus and are passed on unchanged.
        if (position == -1) return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // Groups 1 to 3 set a sound; without write-settings access the request goes
                    // through the settings screen first, keeping the group and position pending.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission( 1, position );
                    } else {
                        requestWriteSettingsPermission( 1, position );
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission( 2, position );
                    } else {
                        requestWriteSettingsPermission( 2, position );
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission( 3, position );
                    } else {
                        requestWriteSettingsPermission( 3, position );
                    }
                }
                break;

            case 4:
                // Shares the row's track text; an item with no title and no URL gets the
                // "listening to" app-name fallback.
                if (shareAllowed) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem( position );
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString( R.string.listening_to, AppInfo.getAppName( this, appLabelId ) );
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction( Intent.ACTION_SEND );
                            sendIntent.setType( "text/plain" );
                            sendIntent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
                        } else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    }  else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }

                    if (sendIntent != null) {
                        startActivity( sendIntent );
                    }
                }
                break;

            // Track info: showDialog(3) shows the progress dialog, and onPrepareDialog then starts
            // the metadata fetch for trackInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem( position );
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        trackInfoItem = audioItem;
                        showDialog( 3 );
                    }
                }
                break;

            // Download and play: the cache service is handed a PendingIntent that, when sent, asks
            // the playback service to play this row of this playlist, together with a
            // PendingIntent that reloads the playlist file through the manager.
            case 11: {
                // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem( position );
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so it
                        // cannot be matched with, and so replace, an earlier one built from the
                        // same intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent autoplayIntent = new Intent( "com.mivorio.dev821064.app954568.audio.action.PLAY", null, this, AudioService.class );
                        autoplayIntent.putExtra( "com.mivorio.dev821064.app954568.extra.TRACK_INDEX", position );
                        autoplayIntent.putExtra( "com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0 );
                        if (currentPlaylist != null) {
                            autoplayIntent.putExtra( "com.mivorio.dev821064.app954568.extra.PLAYLIST_ID", currentPlaylist.id );
                        }
                        autoplayIntent.putExtra( "com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX", Audio516323_PlaylistManager.getActionPrefix() );
                        // The title extra is only added when the item has a non-empty title.
                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra( "com.mivorio.dev821064.app954568.extra.TITLE", title );
                        }
                        Intent loadIntent = Audio516323_PlaylistManager.createLoadIntent( this, "Audio516323_playlist.json" );
                        autoplayIntent.putExtra( "com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );

                        PendingIntent intent = PendingIntent.getService( this, requestCode, autoplayIntent, 0 );
                        // No PendingIntent means playback could not be scheduled, so the user is
                        // told and no download starts.
                        if (intent == null) {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a start command with the URL, autoplay flag and
                        // PendingIntent as extras.
                        if (audioCacheService != null) {
                            audioCacheService.download( audioItem.url, false, true, intent );
                        } else {
                            Intent serviceIntent = new Intent( "com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            serviceIntent.putExtra( "com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url );
                            serviceIntent.putExtra( "com.mivorio.dev821064.app954568.extra.AUTOPLAY", true );
                            serviceIntent.putExtra( "com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT", intent );
                            startService( serviceIntent );
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            case 12:
                // download without autoplay
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem( position );
                    // Live streams and non-cacheable items are never downloaded.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download( audioItem.url );
                        } else {
                            Intent serviceIntent = new Intent( "com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            serviceIntent.putExtra( "com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url );
                            serviceIntent.putExtra( "com.mivorio.dev821064.app954568.extra.AUTOPLAY", false );
                            startService( serviceIntent );
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; without one the selection is consumed
                // and nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem( position );
                    if (audioItem != null) {
                        audioCacheService.cancelDownload( audioItem.url );
                    }
                }
                break;

            // Groups 14 and 15 both start playback of the row.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop only act when the row is the current track of the service's playlist
            // and that playlist isSameAs this one; otherwise the selection is ignored.
            case 16:
                // pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex( position )) {
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                    final Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                break;

            case 17:
                // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex( position )) {
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                    final Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                break;

            // Rewind: the service's current track is sought to 0 and its saved progress cleared.
            // Any other row only has its saved progress cleared, which needs the cache service;
            // the list redraws after either.
            case 18: {
                // rewind to start
                if (audioService != null && playlist != null) {
                    boolean needRedraw = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex( position )) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        // The cache progress is keyed by the playlist's item key, not by the URL
                        // used for downloads.
                        if (audioCacheService != null) audioCacheService.setProgress(playlist.getItemKey( position ), 0);
                        needRedraw = true;
                    } else if (audioCacheService != null) {
                        // clear saved state
                        audioCacheService.setProgress(playlist.getItemKey( position ), 0);
                        needRedraw = true;
                    }

                    if (needRedraw) {
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19:
                // delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem( position );
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deleting goes to the bound cache service, or as a start command with
                            // the URL when it is not bound.
                            audioCacheService.deleteCache( audioItem.url );
                        } else {
                            Intent serviceIntent = new Intent( "com.mivorio.dev821064.app954568.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            serviceIntent.putExtra( "com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url );
                            startService( serviceIntent );
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed, even when its checks did nothing.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Check marks come from the stored modes, so the menu matches the preferences rather than
        // the service.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                final MenuItem child = submenu.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                final MenuItem child = submenu.findItem(itemId);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // With the share entry enabled it is pinned to the toolbar with a share icon; otherwise it
        // is removed from the menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem( R.id.share );
            if (item != null) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if (item != null) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        // The refresh item is kept only when the playlist can be refreshed; a busy indicator
        // requested before the menu existed is shown now that the item is here.
        if (needRefresh) {
            refreshItem = menu.findItem( R.id.refresh );
            if (progressPending) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On returning to an expandable playlist, an EXPANDED status triggers a fresh expand and a
        // SAVED status a load with a one-day age limit; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio516323_PlaylistManager.readStatus( this );

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            // Dialog 2 shows track information; its OK button and cancel both clear
            // showingTrackInfo so it is not restored after recreation.
            case 2: // Track information
                trackInfoView = LayoutInflater.from(this).inflate( R.layout.audio_track_info, null );
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
                return dialog;

            // Dialog 3 is the indeterminate progress shown while metadata is fetched.
            case 3:     // Track metadata
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, closes the asset descriptor, clears the
                        // pending item and removes the dialog so the next showDialog(3) builds a
                        // fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel( true );
                            if (trackInfoFd != null) {
                                try {
                                    trackInfoFd.close();
                                } catch (IOException e) {
                                    // already closed
                                }
                                trackInfoFd = null;
                            }
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog( 3 );
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info dialog is filled from the trackInfo fields each time it is shown; each of
        // artist, album, year, stream data and description hides its heading, divider and text
        // when empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View labelView, lineView;

                textView = (TextView) trackInfoView.findViewById( R.id.title_text );
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString( R.string.track_has_no_title ));
                }

                labelView = trackInfoView.findViewById( R.id.artist_heading );
                lineView = trackInfoView.findViewById( R.id.artist_line );
                textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) labelView.setVisibility( View.VISIBLE );
                    if (lineView != null) lineView.setVisibility( View.VISIBLE );
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (labelView != null) labelView.setVisibility( View.GONE );
                    if (lineView != null) lineView.setVisibility( View.GONE );
                    if (textView != null) textView.setVisibility( View.GONE );
                }

                labelView = trackInfoView.findViewById( R.id.album_heading );
                lineView = trackInfoView.findViewById( R.id.album_line );
                textView = (TextView) trackInfoView.findViewById( R.id.album_text );
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) labelView.setVisibility( View.VISIBLE );
                    if (lineView != null) lineView.setVisibility( View.VISIBLE );
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (labelView != null) labelView.setVisibility( View.GONE );
                    if (lineView != null) lineView.setVisibility( View.GONE );
                    if (textView != null) textView.setVisibility( View.GONE );
                }

                labelView = trackInfoView.findViewById( R.id.year_heading );
                lineView = trackInfoView.findViewById( R.id.year_line );
                textView = (TextView) trackInfoView.findViewById( R.id.year_text );
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) labelView.setVisibility( View.VISIBLE );
                    if (lineView != null) lineView.setVisibility( View.VISIBLE );
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (labelView != null) labelView.setVisibility( View.GONE );
                    if (lineView != null) lineView.setVisibility( View.GONE );
                    if (textView != null) textView.setVisibility( View.GONE );
                }

                labelView = trackInfoView.findViewById( R.id.shoutcast_heading );
                lineView = trackInfoView.findViewById( R.id.shoutcast_line );
                textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) labelView.setVisibility( View.VISIBLE );
                    if (lineView != null) lineView.setVisibility( View.VISIBLE );
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (labelView != null) labelView.setVisibility( View.GONE );
                    if (lineView != null) lineView.setVisibility( View.GONE );
                    if (textView != null) textView.setVisibility( View.GONE );
                }

                labelView = trackInfoView.findViewById( R.id.description_heading );
                lineView = trackInfoView.findViewById( R.id.description_line );
                textView = (TextView) trackInfoView.findViewById( R.id.description_text );
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) labelView.setVisibility( View.VISIBLE );
                    if (lineView != null) lineView.setVisibility( View.VISIBLE );
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility( View.VISIBLE );

                        // Restore the saved scroll position
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if (scrollview != null) {
                            // The scroll is applied in a posted runnable because the ScrollView
                            // has no laid-out content yet while the dialog is being prepared.
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) labelView.setVisibility( View.GONE );
                    if (lineView != null) lineView.setVisibility( View.GONE );
                    if (textView != null) textView.setVisibility( View.GONE );
                }
            }
        } else if (id == 3) {
            // Track metadata
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URL failed last time shows empty info at once instead of
                    // fetching again.
                    if (isNewHtml(item.url)) {
                        trackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onTrackInfoFailed() {
                                // The failed URL is remembered so the next request for the same
                                // stream skips the network.
                                lastBadHtml = item.url;
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        };

                        TrackInfoFetchTask task = new TrackInfoFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                trackInfoItem = item;

                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(TrackInfo2 info) {
                        showTrackInfo(item, info);
                    }

                    @Override
                    public void onTrackInfoFailed() {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;

                    try {
                        String assetName = item.url;
                        String folder = playlist != null ? playlist.audioFolder : null;
                        // The playlist's audio folder, when non-empty, is put in front of the
                        // asset name; folder "a" with file "b.mp3" opens "a/b.mp3".
                        if (folder != null && "".equals( folder ) == false) {
                            assetName = folder + "/" + assetName;
                        }

                        trackInfoFd = getAssets().openFd( assetName );
                        task.execute(new AssetFileDescriptor[]{trackInfoFd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        });
                    }
                    return;
                }

                // remote track
                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.url});
                return;
            }

            // With no pending item the progress dialog is removed in a posted runnable, after the
            // current showDialog call has finished.
            if (handler != null) handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog( 3 );
                }
            });
        }
    }

    //endregion

    //region Implementation of View.OnClickListener

    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view == null) return;

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play gives the service this playlist and asks it to play the current index,
                    // or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    final Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    intent.putExtra( "com.mivorio.dev821064.app954568.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0 ) );
                    intent.putExtra( "com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0 );
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                // pause the current song
                if (audioService != null) {
                    final Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                break;

            case R.id.stop:
                // stop the current playback
                if (audioService != null) {
                    final Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                break;

            case R.id.prev:
                // skip back
                if (audioService == null || !isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                } else {
                    final Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                break;

            case R.id.next:
                // skip forward
                if (audioService == null || !isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.next( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                } else {
                    final Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService(intent);
                }
                break;

            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new mode
            // in a toast.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ));
                }
                break;

            case R.id.indicator_repeat: {
                final Playlist.RepeatMode currentMode = getRepeatMode();

                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, announcing each
                // mode.
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ));
                        break;
                    default:
                        break;
                }
                break;
            }

            default:
                break;
        }
    }

    //endregion

    //region Implementation of PlaylistAdapter.ItemClickListener

    @Override
    public final void onPlaylistItemClick(int position) {
        // Negative positions, which the adapter may report for rows without a position, are
        // ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    //endregion

    //region Implementation of PlaylistAdapter.ContextMenuListener

    @Override
    public final void onPlaylistItemContextMenu(ContextMenu contextMenu, int position) {
        // Build the context menu
        if (playlist != null && playlist.isValidIndex( position )) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle( item.title );
                contextMenu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            } else {
                // An item that cannot be read still gets a menu, with a generic header and no info
                // entry.
                contextMenu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // The ringtone entry is offered only on devices with telephony.
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
            }

            if (notificationAllowed) {
                contextMenu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
            }

            if (alarmAllowed) {
                contextMenu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
            }

            if (shareAllowed) {
                contextMenu.add( 4, position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes from the write-settings screen opened by
        // requestWriteSettingsPermission. With access granted the pending request continues to the
        // storage permission check, and a refusal drops it.
        if (requestCode == 50) { // ACTION_MANAGE_WRITE_SETTINGS
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    setRingtoneWithPermission( pendingRequestType, pendingRequestTrack );
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission request code is the pending request type, so 1, 2 and 3 map to ringtone,
        // notification and alarm; only a grant sets the sound.
        switch(requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        // The pending request ends here whatever the result.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //region Utility methods

    private String buildNowPlayingText(AudioItem item) {
        // Builds "listening to" text: a titled item gives title plus any details in parentheses;
        // artist "A", album "B", year "Y" give "T (A, B, Y)", album and year alone give "T (B,
        // Y)", year alone "T (Y)". An item with a web URL gets the URL after a space. An untitled
        // item falls back to its URL alone.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear) details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    title = details + ")";
                }

                text = item.hasWebUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        // A non-empty text is wrapped in the listening_to format; an empty one stays empty.
        return text.length() > 0 ? getString( R.string.listening_to, text ) : "";
    }

    /**
     * Moves the playlist's current index first, so the selection changes even when no service is
     * bound to play it.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item is read through the adapter; without an adapter or service nothing is sent.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem( trackIndex ) : null;

        if (item != null && audioService != null) {
            // The service gets this playlist with resume state cleared, then a play command for
            // the index.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces setTrackTitle to look up the title view again.
            trackTitleView = null;

            // A service that is not bound yet is bound with the same play intent, and
            // onServiceConnected refreshes the UI once connected; a bound one refreshes now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * The playlist is placed in the manager's shared slot before the save command starts, since
     * the manager saves what that slot holds.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516323.PlaylistManager.action.SAVE", null, this, Audio516323_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516323_playlist.json");
        Audio516323_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index, into the activity's private preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) firstIndex = 0;

            final SharedPreferences settings = getPreferences( MODE_PRIVATE );
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the pause
                    // completes.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file; the age limit is passed in milliseconds.
     */
    private void loadPlaylist(long maxAgeMsecs) {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516323.PlaylistManager.action.LOAD", null, this, Audio516323_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516323_playlist.json");
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);

        startService(intent);
    }

    /**
     * Rebuilding from resources: the shared slot is seeded with a playlist built from the
     * expander's settings (prefix, source, modes, owner), then the manager is asked to expand it
     * from the four resource arrays and save the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516323.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio516323_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.prefix = "Audio516323/playlist_954568_821064_516323";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio516323_PlaylistManager.setSharedPlaylist( expander.build() );

        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516323_track_files);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516323_track_titles);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516323_track_descriptions);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516323_track_types);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516323_playlist.json");
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the busy indicator, or marks it pending until the menu exists.
        updateRefreshAction();
    }

    // Hands the given playlist to the playback service, restoring the current selection when the playlists overlap
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refreshState();

                // When the service's playlist is not the current one, its selection is carried
                // over: the service's index is used if it still points at the service's current
                // item, otherwise the item is searched by identity and then by URL. Only a valid
                // index is applied.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) index = newPlaylist.indexOfUrl(item.url);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state so rows show the right
                // state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist( newPlaylist );
            audioService.resumePosition = 0;
        }
    }

    /**
     * Starts blinking the current time; stopTitleBlink undoes it.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stopping needs the time view to exist, because the label is then made visible again.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * The seek bar may have been released in onStop, so it is looked up again before zeroing.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress( 0 );
        setCurrentTimeText("0:00");
    }

    /**
     * Both indicators follow the stored modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Shows the playlist: the adapter is created on first use and re-pointed afterwards, the saved
     * scroll row is restored, and any pending playback is started once.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) return;

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio516323));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        final SharedPreferences settings = getPreferences( MODE_PRIVATE );
        if (settings != null) {
            final int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition( listIndex );
        }

        // Start any pending playback depending on the state of the playback service.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Autoplay only happens when the service is stopped, or paused on another
                // playlist; otherwise the request is dropped so the playing track is not
                // interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist )) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending resync there is nothing to start.
                if (!pendingResync) return;

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist )) {
                    playTrack(0);
                }
            }
            // Cleared after either path so later refreshes never replay.
            pendingResync = false;
        }
    }

    /**
     * Reads the repeat mode from preferences, defaulting to OFF. valueOf throws on a stored name
     * that no constant matches, and the playlist, service and OFF fallbacks only apply when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Applies a repeat mode to the service and the playlist, updates the icon, stores it in
     * preferences and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Shuffle and repeat modes live in this named private preferences file, separate from the
     * activity's own preferences used for the scroll row.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev821064.app954568.AudioActivity", MODE_PRIVATE);
    }

    /**
     * ONE_TRACK gets its own icon; ONE_TRACK and ALL_TRACKS use the primary tint, OFF and any
     * other mode the secondary tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView indicatorRepeat = (ImageView) findViewById( R.id.indicator_repeat );

        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the shuffle mode from preferences, defaulting to SEQUENTIAL; the fallback chain
     * applies only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Switching to SHUFFLE reshuffles the local playlist; the service's playlist is reshuffled too
     * unless it shares its order with the local one, so a shared order is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE &&
                        !(playlist != null && servicePlaylist.sharesOrderWith( playlist ))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * SEQUENTIAL and unknown modes use the secondary tint; SHUFFLE keeps the current drawable and
     * takes the primary tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton indicatorShuffle = (ImageButton) findViewById( R.id.indicator_shuffle );

        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * With the refresh item present its action view is expanded; without it the request is kept in
     * progressPending so onCreateOptionsMenu can show it later.
     */
    private void updateRefreshAction() {
        boolean pending = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
            pending = false;
        }
        progressPending = pending;
    }

    /**
     * Collapses the indicator if present and always drops a pending request.
     */
    private void stopRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
        }
        progressPending = false;
    }

    /**
     * Rebuilds the controls from the service. When it is absent or on another playlist everything
     * resets to the no_track state; otherwise an unprepared service shows position 0, and a
     * prepared one sets the bar's range to the duration and fills both time labels.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString( R.string.no_track ));
            stopTitleBlink();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        } else {
            seekBar.setEnabled(true);

            if (!audioService.isPrepared()) {
                seekBar.setProgress(0);
            } else {
                seekBar.setMax(audioService.getDuration());

                // The title is only replaced when the view is not cached or still shows the
                // placeholder, so an error message already shown is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString( R.string.no_track ))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int newValue;
                String timeText;
                newValue = audioService.getPosition();
                // Position and duration of -1 are shown as "0:00", and the bar is set to 0.
                if (newValue != -1) {
                    seekBar.setProgress(newValue);
                    timeText = TimeFormatter.format(newValue);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);

                newValue = audioService.getDuration();
                timeText = newValue != -1 ? TimeFormatter.format(newValue) : "0:00";
                setTotalTimeText(timeText);

                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            }

            // The listener is reinstalled on every refresh; only user drags act, seeking the
            // service only while it plays this playlist but always updating the time label.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Pause shows only while the service is playing this playlist.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * A single Toast is reused, so rapid mode changes replace the shown text instead of queueing
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText( text );
                toast.show();
            }
        }
    }

    /**
     * Always yields "audio_event", the lower-cased activity type plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Clears the fetch state at once, then on the main thread replaces the progress dialog with
     * the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        trackInfoFd = null;
        if (this.handler != null) handler.post(new Runnable() {
            @Override
            public final void run() {
                String properties;
                removeDialog(3);

                // Stream metadata, when present, adds the stream's song title below the item title
                // and builds the status, listener, peak, maximum and bitrate lines; empty info
                // leaves just the item title.
                if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                    String separator = System.getProperty("line.separator");
                    if (trackInfo.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    properties = ""
                            + getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                            + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator
                            + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator
                            + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator
                            + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    properties = "";
                }
                trackInfoShoutcast = properties;

                // Artist, album and year are always cleared here, so onPrepareDialog hides those
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                // A freshly shown dialog starts scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog( 2 );

                isNewHtml( item.url );
            }
        });
    }

    /**
     * The same click listener handles both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request, then makes sure external storage writing is allowed: a rationale dialog
     * or a system permission request ends this call, and onRequestPermissionsResult finishes the
     * job. With permission already granted the sound is set at once.
     */
    private void setRingtoneWithPermission(final int requestType, final int position) {
        pendingRequestType = requestType;
        pendingRequestTrack = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio516323.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel( DialogInterface dialog ) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            return;
        }

        switch (requestType) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // The request is finished, so the pending fields are cleared.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    // Determine if the app is allowed to set system ring tones, alarms, and notifications
    private boolean canWriteSettings() {
        // Assume anything before M has permission
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen for this
     * package with request code 50; onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(final int requestType, final int position) {
        pendingRequestType = requestType;
        pendingRequestTrack = position;

        showConfirmDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // show system settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev821064.app954568"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    /**
     * Sets a track as a system sound through SetRingtoneService. It needs mounted external
     * storage, a valid non-live item and, for ringtones, telephony; each failed check shows a
     * toast naming the sound type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // exists and writable
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing telephony manager counts as telephony present; otherwise any phone type other than
     * none does.
     */
    private boolean hasTelephony() {
        boolean result = false;

        final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            result = true;
        } else {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString( stringId );
    }

    /**
     * Picks the tints: -1 derives the primary tint as the contrast of the toolbar theme colour,
     * keeping the current one when no toolbar theme resolves. The secondary tint blends the
     * toolbar colour with the primary, or equals it without a toolbar theme. Both are then applied
     * to every control.
     */
    private void applyThemeColors(int primaryColorParam) {
        if (primaryColorParam == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColorParam = ThemeUtils.contrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
                primaryColor = primaryColorParam;
            }
        } else {
            primaryColor = primaryColorParam;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, toolbarTheme), primaryColor);
        }

        final ImageView playButton = (ImageView) findViewById( R.id.play );
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) findViewById( R.id.pause );
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById( R.id.track_title );
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        final TextView currentTime = (TextView) findViewById( R.id.time_current );
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        final ImageView prevButton = (ImageView) findViewById( R.id.prev );
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextButton = (ImageView) findViewById( R.id.next );
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView indicatorShuffle = (ImageView) findViewById( R.id.indicator_shuffle );
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView indicatorRepeat = (ImageView) findViewById( R.id.indicator_repeat );
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView) findViewById( R.id.time_total );
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Shows pause instead of play only while playing and on this playlist; the buttons are looked
     * up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById( R.id.play );
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById( R.id.pause );
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The text is recorded in statusText even when the view cannot be found, so it is saved and
     * restored all the same.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) trackTitleView = (TextView) findViewById( R.id.track_title );
        if (trackTitleView != null) {
            trackTitleView.setText( title );
        }
    }

    /**
     * The time views are looked up once and cached in fields.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById( R.id.time_current );
        if (currentTimeView != null) {
            currentTimeView.setText( text );
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById( R.id.time_total );
        if (totalTimeView != null) {
            totalTimeView.setText( text );
        }
    }

    /**
     * True for any non-null URL other than the last one whose metadata fetch failed.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * A file counts as present only with a bound cache service and a non-empty name that resolves
     * through the service's cache path to an existing file.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    //endregion
}
