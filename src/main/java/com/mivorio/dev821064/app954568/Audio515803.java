/*
 * Drives an audio playlist screen. The playlist is built from four resource arrays, or loaded from
 * and saved to Audio515803_playlist.json by a playlist-manager service that replies through local
 * broadcasts. Playback commands go to a bound AudioService as action intents, and the service's
 * broadcasts drive the seek bar, time labels, title, play and pause buttons, and list. Shuffle and
 * repeat modes live in a named preferences file and are copied onto both the local playlist and
 * the service's playlist. The order of calls matters: onStart binds the audio and cache services
 * and registers three receivers, and onStop saves, unbinds and unregisters them all. Row context
 * menus can set a track as a system sound after permission checks, share it, manage cached
 * downloads, or open a track-info dialog that is filled by background tasks.
 */
package com.mivorio.dev821064.app954568;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity listens for clicks on the transport controls and for item clicks and context menus
 * from the playlist adapter, so every user action on the screen arrives at a method of this class.
 */
public class Audio515803 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * One checker is shared by all instances; isParentReachable passes it this activity and the
     * string "material".
     */
    private static MivorioActivity.ParentChecker appHelper = new MivorioActivity.ParentChecker();
    /**
     * -1 means unset. onCreate replaces it with AppInfo.getAppNameResId, and both share paths pass
     * it to AppInfo.getAppName when they build their fallback text.
     */
    int accentColor = -1;
    /**
     * Holds the swatch background from onToolbarSwatchReady, which is then applied to the music
     * controls bar.
     */
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A pending permission request pairs a request code (1 ringtone, 2 notification, 3 alarm) with
     * the playlist row it targets; both are -1 when nothing is pending. The pair outlives the
     * permission dialog and the settings screen, and every outcome resets both values to -1.
     */
    private int pendingPermRequest = -1;
    private int pendingPermValue = -1;
    /**
     * Starts as STREAM and is overwritten in each onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Primary tint for the controls and the secondary tint for the shuffle and repeat indicators.
     * applyThemeColors overwrites both, and the indicators switch between the two to show whether
     * a mode is on.
     */
    private int colorPrimaryValue = -536870913;
    private int colorSecondaryValue = -536870913;
    /**
     * Becomes true in onServiceConnected; onServiceDisconnected and onStop set it back to false.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop. Together with serviceBound it stops onStart from binding
     * twice and tells onStop that unbinding is needed.
     */
    private boolean serviceBinding = false;
    /**
     * These feature switches decide which context-menu entries appear and whether the selected
     * entry acts. Share starts disabled, so group 4 is neither added nor handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private MenuItem refreshMenuItem;
    /**
     * Records an expansion that started before the refresh menu item existed. onCreateOptionsMenu
     * reads it to start the animation late, and it is saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Contents of the track-info dialog (id 2). They are kept in fields and in the saved state so
     * the dialog can be refilled after recreation, and trackInfoScrollY restores its scroll
     * offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-info lookup in progress: the row item, the running task, and for asset tracks the open
     * descriptor. The progress dialog's cancel listener closes the descriptor and clears all
     * three.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingInfoTask;
    AssetFileDescriptor pendingInfoFd;
    /**
     * URL of the last live stream whose metadata lookup returned nothing, used by isNewHtmlSource
     * to skip it next time. The field is volatile, so a write from a task listener is visible to
     * the UI thread.
     */
    volatile String lastBadHtml;
    private CacheSession cacheHelper;
    private boolean shareMenuVisible = false;
    /**
     * Flipped on each blink tick; it decides whether the next tick shows or hides the current-time
     * label.
     */
    private boolean blinkVisible = false;
    /**
     * The Handler is created with the activity, so it posts to the main thread. Task listeners use
     * it to touch dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Once-a-second poll while playing. It copies the service position into the seek bar and the
     * current-time label, then reposts itself through the seek bar. The chain ends by itself at
     * the first run after playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none to report, and the label shows
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts only while playing. refreshPlaybackUi starts a new chain when a
                    // Playing broadcast arrives.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private PlaylistCacheTask pendingCacheTask;
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private int displayRotation = -1;
    private int autoPlayTrack = -1;
    /**
     * Binding callbacks for AudioService. They reconcile this screen's playlist with the one the
     * service already holds, and carry out a launch-time auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // This cast requires the binder to be a ServiceBinder. The later checks on
            // audioService cover a null from reference.get().
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused service on this playlist makes the current-time label blink at once,
            // without waiting for the next state broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // The reconciliation needs both playlists. With no local playlist yet,
            // PlaylistManagerReceiver does the matching when the playlist arrives.
            if (Audio515803.this.playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's instance when it holds the same playlist
                    if (Audio515803.this.playlist.isSameAs(servicePlaylist)) {
                        // From here on the activity, the adapter and the service share one
                        // Playlist object, so index changes made by the service show up in the
                        // list.
                        Audio515803.this.playlist = servicePlaylist;
                        // resumePosition 0 and continue-playback off are the same values
                        // playTrackAt sets whenever it hands a playlist to the service.
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service holds no playlist or an empty one, so it takes this screen's
                    // playlist.
                    audioService.setPlaylist(Audio515803.this.playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                }

                // A row index from the launch intent wins over the plain autoPlayPending flag.
                // Both are cleared once used, so a reconnect later does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The shuffle and repeat icons are redrawn from the stored modes now that the service
            // may have reported its own.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * Binding callbacks for the cache service. The row menu's cache actions and PlaylistCacheTask
     * reach the service through audioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheServiceBound = true;
            // First selects audio_cache.dat on the service, then merges Audio515803_cache.dat into
            // it, in that order, on every connect.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio515803_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind again.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };
    /**
     * onStart sets this from bindService's return value, and onServiceConnected sets it again.
     */
    private boolean cacheServiceBound;
    private AudioService audioService;
    /**
     * Blink tick for a paused track: each run flips the current-time label between visible and
     * invisible. resetBlinkState stops the timer and leaves the label visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Returns "audio_event". The analytics callers below call it and ignore the result.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it,
     * since SAVE_AFTER_EXPANDING is true. A template playlist goes through the manager's static
     * last-playlist slot, not the intent. It carries the prefix, the automatic source, the stored
     * shuffle and repeat modes, and the owner class name. The reply is a PLAYLIST_EXPANDED or
     * ERROR broadcast, which stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515803.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio515803_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.prefix = "Audio515803/playlist_954568_821064_515803";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The template is stored before startService, so it is in place by the time the service
        // handles the intent.
        Audio515803_PlaylistManager.setLastPlaylist(expander.build());
        // The resource ids of the files, titles, descriptions and track-types arrays travel as
        // extras, and the manager reads the arrays itself.
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515803_track_files);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515803_track_titles);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515803_track_descriptions);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515803_track_types);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515803_playlist.json");
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Gives the label for a sound type, used in error toasts: 1 is ringtone, 2 notification and 4
     * alarm. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch(type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            // Type 3 throws like any unknown type, so callers must pass the mapped type 4 for
            // alarms, as requestStoragePermissionAndSet and onRequestPermissionsResult do.
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * Second step of setting a sound. It stores the request and row, then checks
     * WRITE_EXTERNAL_STORAGE. If granted, the sound is set at once and the pair is cleared. If a
     * rationale is due, a confirm dialog explains first and its OK starts the system request.
     * Otherwise the system request starts directly. In both of the last two cases
     * onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermissionAndSet(int request, int index) {
        this.pendingPermRequest = request;
        this.pendingPermValue = index;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE.
                        // showConfirmDialog gives both buttons this listener, so the argument
                        // tells them apart.
                        switch (which) {
                            case -2:
                                Audio515803.this.pendingPermRequest = -1;
                                Audio515803.this.pendingPermValue = -1;
                                return;
                            case -1:
                                // The pending pair is kept, because onRequestPermissionsResult
                                // reads pendingPermValue when the answer arrives.
                                ActivityCompat.requestPermissions(Audio515803.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio515803.this.pendingPermRequest);
                                return;
                            default:
                                Audio515803.this.pendingPermRequest = -1;
                                Audio515803.this.pendingPermValue = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio515803.this.pendingPermRequest = -1;
                        Audio515803.this.pendingPermValue = -1;
                    }
                });
                return;
            }
            // The request code doubles as the permission request code, so
            // onRequestPermissionsResult can switch on the same 1 to 3.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }
        // Request codes map to sound types as 1 to 1, 2 to 2 and 3 to 4. Unknown codes do nothing
        // but still clear the pair below.
        switch (request) {
            case 1:
                this.setAsRingtoneOrSound(index, 1);
                break;
            case 2:
                this.setAsRingtoneOrSound(index, 2);
                break;
            case 3:
                this.setAsRingtoneOrSound(index, 4);
                break;
            default:
                break;
        }

        this.pendingPermRequest = -1;
        this.pendingPermValue = -1;
    }

    /**
     * First step on devices that need permission to write system settings. It explains why, and OK
     * opens the system's MANAGE_WRITE_SETTINGS screen for this package with request code 50.
     * onActivityResult then picks up the stored pair and continues with the storage step. Cancel
     * or dismissing the dialog drops the pair.
     */
    private void requestWriteSettingsPermission(int request, int index) {
        this.pendingPermRequest = request;
        this.pendingPermValue = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio515803.this.pendingPermRequest = -1;
                        Audio515803.this.pendingPermValue = -1;
                        return;
                    case -1:
                        // This settings screen grants the write permission; it cannot be asked for
                        // through requestPermissions.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev821064.app954568"));
                        Audio515803.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio515803.this.pendingPermRequest = -1;
                        Audio515803.this.pendingPermValue = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio515803.this.pendingPermRequest = -1;
                Audio515803.this.pendingPermValue = -1;
            }
        });
    }

    /**
     * True only when the service's playlist isSameAs this screen's. Service broadcasts, the seek
     * listener and the pause button are ignored or hidden otherwise, because the service may be
     * playing a different playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony. Phone type 0 is PHONE_TYPE_NONE; on such a
     * device the ringtone menu entry is hidden and type 1 is refused.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * If the refresh item exists, its action view is expanded now. Otherwise refreshAnimating is
     * set, and onCreateOptionsMenu expands it once the item is found.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not
     * restart an animation that has already finished.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Zeroes the bar and shows 0:00. The lookup covers the time after onStop has dropped the
     * cached seek bar.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Rebuilds the transport controls from the service state. With the service on this playlist,
     * the bar is enabled; when a track is prepared, the maximum, position and both time labels are
     * set and the once-a-second updater starts if playing. Then the drag listener is installed and
     * play or pause is chosen. Otherwise everything is disabled and zeroed, the title shows
     * no_track, blinking stops and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        // The view is always looked up again, because onStop sets the cached reference to null.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    String timeText;
                    // The title is replaced only when none is shown or it reads no_track. A text
                    // already set by a broadcast, such as an error message, is kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    // For example, getPosition 65000 with durations in milliseconds puts the thumb
                    // at 65000 of the maximum from getDuration; -1 shows as 0 and 0:00.
                    int pos = this.audioService.getPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTimeText(timeText);
                    // A duration of -1 shows 0:00 as the total, while the bar keeps the maximum
                    // set above.
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only drags made by the user move playback, and only while the service plays this
                // playlist; the time label follows the thumb either way. Progress uses the units
                // of getDuration, which set the maximum.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            Audio515803.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The branch ends here so the list is not redrawn; only the idle path below calls
                // notifyDataSetChanged.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.resetBlinkState();
            // Redrawing lets the rows drop any playing or paused marking now that the service is
            // not on this playlist.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Turns stream metadata into dialog fields. Artist, album and year are always cleared, because
     * stream lookups give none, and the description always comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // The check is by identity with the shared TrackInfo2.empty(), the value the lookup path
        // reports for no data.
        if (info != null && info != TrackInfo2.empty()) {
            String nl = System.getProperty("line.separator");
            // For example, item title "Radio" with song "Tune" gives "Radio", a blank line, then
            // "Tune". An empty song title leaves "Radio" alone.
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
            // Five lines: online or offline status, current and unique listeners, peak, maximum,
            // and bitrate, each formatted by its string resource.
            shoutcast = new StringBuilder()
                    .append(this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(nl)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(nl)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(nl)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            // Without metadata the shoutcast field is empty, so onPrepareDialog hides that
            // section.
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }

        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Ends a stream lookup. The pending state is cleared at once, then on the main thread the
     * progress dialog (3) is removed and the info dialog (2) is shown. The fields are filled
     * inside the posted runnable, before showDialog, so onPrepareDialog reads the new values.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.pendingInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so the next lookup builds a fresh progress
                    // dialog and its onPrepareDialog runs again.
                    Audio515803.this.removeDialog(3);
                    Audio515803.this.fillTrackInfo(item, info);
                    Audio515803.this.trackInfoScrollY = 0;
                    Audio515803.this.showingTrackInfo = true;
                    Audio515803.this.showDialog(2);
                    Audio515803.this.isNewHtmlSource(item.url);
                }
            });
        }
    }

    /**
     * Hands the current playlist to the manager through the same static slot and asks it to write
     * the JSON file. The manager replies with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515803.PlaylistManager.action.SAVE", null, this, Audio515803_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515803_playlist.json");
        Audio515803_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The timer keeps running until resetBlinkState stops it, which happens on Preparing, Playing,
     * Stopped, idle refresh and onStop.
     */
    private void startBlink() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Both icons follow the stored modes, which getShuffleMode and getRepeatMode read from
     * preferences first.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Preferences win. REPEAT_MODE is read with OFF as the default, so the fallbacks below run
     * only when getPrefs returns null: then the playlist's mode, the service's mode, and finally
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to the service and to the local playlist, which may be one object after
     * adoption. It then redraws the icon, persists REPEAT_MODE with a synchronous commit, and
     * toasts the message if there is one; menu items pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary tint, which marks the mode as on. A
     * missing view is skipped.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.colorSecondaryValue;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.colorPrimaryValue;
                    break;
                // This case applies the theme's colorPrimary first; the setColorFilter after the
                // switch replaces it with colorPrimaryValue.
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.colorPrimaryValue;
                    break;
                // A null mode reaching the switch throws NullPointerException before this default
                // is tried.
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.colorSecondaryValue, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One named file shared by every instance, holding REPEAT_MODE and PLAYLIST_MODE. It is
     * separate from getPreferences(0), which keeps this activity's list position and playback
     * state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev821064.app954568.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the mode on both playlists, reshuffling each when the mode is SHUFFLE; SEQUENTIAL only
     * changes the flag. The service's playlist is not shuffled again when sharesOrderWith reports
     * it shares order with the local one. Then the icon is redrawn, PLAYLIST_MODE persisted and
     * the message toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = true;
                // Without a local playlist there is nothing to keep in step with, so the service's
                // playlist is shuffled on its own.
                if (this.playlist != null) {
                    needsShuffle = !servicePlaylist.sharesOrderWith(this.playlist);
                }

                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same lookup order as getRepeatMode: PLAYLIST_MODE with SEQUENTIAL as the default, falling
     * back only if getPrefs returns null. An unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Plays one row. The playlist's current index moves first, and the row's item comes from the
     * adapter. When both the item and the service exist, the service takes the playlist and gets
     * its play action with TRACK_INDEX. A null audioService means nothing plays and nothing is
     * bound.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // recyclerView is assigned in onCreate; this dereference needs that to have happened.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.resumePosition = 0;
                this.audioService.setContinuePlayback(false);
                // The action comes from the service instance and the intent targets the service's
                // own class, so it reaches whichever service is bound.
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", index);
                this.startService(intent);
                // Dropping titleView makes the next setTrackTitle look the view up again.
                this.titleView = null;
                // After a disconnect the service is bound again with the play intent, and
                // onServiceConnected refreshes the controls; while bound, they refresh now.
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable in the secondary tint. SHUFFLE keeps the current
     * drawable and tints it with the primary color to show it is on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.colorSecondaryValue;
                    break;
                case SHUFFLE:
                    color = this.colorPrimaryValue;
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.colorSecondaryValue, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager to load the saved JSON within maxAgeMillis. onCreate passes 0 while track
     * info is shown or pending and 86400000 (24 hours) otherwise; onRestart passes 24 hours. The
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts a full expansion.
     */
    private void loadPlaylistFromCache(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515803.PlaylistManager.action.LOAD", null, this, Audio515803_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515803_playlist.json");
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * statusText keeps the last title even when the view is missing. It is saved in the instance
     * state and compared with no_track by refreshPlaybackUi and the broadcast handlers.
     */
    private void setTrackTitle(String s) {
        this.statusText = s;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(s);
        }
    }

    /**
     * The view is looked up on first use and cached until recreation; the blink timer also uses
     * this cached reference.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * plays this playlist. Buttons are looked up lazily, and a missing one is skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing && this.isPlayingCurrentPlaylist()) {
            showPause = true;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL other than the last one that returned no metadata. Dialog 3 uses it
     * to skip a network lookup already known to come back empty.
     */
    private boolean isNewHtmlSource(String sourceHtml) {
        return sourceHtml != null && !sourceHtml.equals(this.lastBadHtml);
    }

    /**
     * Needs the bound cache service to turn a cache file name into a path. The result is false
     * without the service or with a null or empty name.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Installs a newly arrived playlist in the service without losing its place. Callers assign it
     * to this.playlist before calling, so the isEqualTo check compares the service's playlist with
     * the new one. If they differ and are not isSameAs either, the method returns and leaves the
     * service alone.
     */
    private void setPlaylistFromManager(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                // Playlist.refreshState runs before any comparison, and only when the service
                // already holds a playlist.
                Playlist.refreshState();
                if (!current.isEqualTo((Object) this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The saved index counts only if the item there is still the one the service
                    // is playing. Otherwise the new playlist is searched by item, then by URL. For
                    // example, the playing track at index 3 of the old list and 5 of the new one
                    // sets index 5. An invalid result leaves the new index unchanged.
                    int index = current.getCurrentIndex();
                    // Locate the track the service is on within the new playlist
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so saved state and row
                // marks match the player.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // Reached whenever the service already had a playlist that was not returned from
            // above, and also when it had none.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Final step of setting a sound. It needs mounted external storage, a playlist, a valid row
     * with an item, a track that is not a live stream, and telephony for type 1; each failed check
     * shows its own long toast. On success SetRingtoneService receives the item, the playlist's
     * audio folder and the type.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        AudioItem item = null;
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    // Live streams are refused, and the toast names the sound type through
                    // getRingtoneTypeName.
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone needs it.
                        if (hasTelephony() || type != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                            intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One Toast is created on first use and reused, with its text replaced for each message. Null
     * or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Writes to the activity's own preferences. listIndex is the first fully visible row (0 when
     * none is), and refreshList scrolls back to it. With a playlist, its player state name and
     * current index are written too. Runs in onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int visible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visible == -1) {
                visible = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", visible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which switches on the which argument. Back or a
     * touch outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Acts only when both the timer and the label exist. The label is forced visible, so stopping
     * during the hidden phase does not leave the time invisible.
     */
    private void resetBlinkState() {
        if (blinkHelper != null && this.currentTimeView != null) {
            blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A color of -1 means derive the primary tint: the contrast color of the toolbar theme's
     * color, when that attribute resolves; otherwise the previous primary value stays. The
     * secondary tint is the toolbar color blended with the primary, or the primary itself when
     * there is no toolbar theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.contrastColor(ThemeUtils.getThemeColor(this, theme));
                this.colorPrimaryValue = color;
            }
        } else {
            this.colorPrimaryValue = color;
        }

        this.colorSecondaryValue = this.colorPrimaryValue;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.colorSecondaryValue = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, toolbarTheme), this.colorPrimaryValue);
        }

        // Play, pause, previous, next and the three labels take the primary tint. Shuffle and
        // repeat start in the secondary tint until their update methods recolor them.
        ImageView icon = (ImageView) this.findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.colorPrimaryValue, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) this.findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.colorPrimaryValue, PorterDuff.Mode.SRC_IN);
        }

        TextView label = (TextView) this.findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(this.colorPrimaryValue);
        }

        label = (TextView) this.findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(this.colorPrimaryValue);
        }

        icon = (ImageView) this.findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(this.colorPrimaryValue, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) this.findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(this.colorPrimaryValue, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(this.colorSecondaryValue, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(this.colorSecondaryValue, PorterDuff.Mode.SRC_IN);
        }

        label = (TextView) this.findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(this.colorPrimaryValue);
        }
    }

    /**
     * A row tap plays that row immediately; the analytics helpers are called afterwards.
     */
    @Override
    public final void onPlaylistItemClick(int position) {
        // Negative positions such as -1 are ignored, because playTrackAt would pass them on to
        // setCurrentIndex.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Every entry uses the row position as its item id and a group number as
     * its action: 6 track info, 1 ringtone, 2 notification, 3 alarm and 4 share.
     * onContextItemSelected dispatches on these.
     */
    @Override
    public final void onPlaylistItemContextMenu(ContextMenu menu, int position) {
        // An invalid row gets no entries at all, so the menu has nothing to show.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; a null item gets the
                // generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs the feature switch and a device with telephony, the same
            // check setAsRingtoneOrSound makes for type 1.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Activity title and type reported to analytics by the base class.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio515803_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker whether the parent is reachable, passing this activity and
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return appHelper.isReachable(this, "material");
    }

    /**
     * Runs when the write-settings screen returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses.
        if (requestCode == 50) {
            // The result code is not read; canWriteSettings checks the permission directly. If
            // granted and a pair is pending, the flow continues with the storage step.
            if (this.canWriteSettings()) {
                if (this.pendingPermRequest != -1 && this.pendingPermValue != -1) {
                    this.requestStoragePermissionAndSet(this.pendingPermRequest, this.pendingPermValue);
                }
            } else {
                // Without the permission the pending sound request is dropped quietly.
                this.pendingPermRequest = -1;
                this.pendingPermValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts its play action at the current index (0
     * without a playlist). Pause and stop only send their actions. Previous and next go to the
     * service when it plays this playlist; otherwise they move the local selection and redraw the
     * list. The shuffle indicator toggles, and the repeat indicator cycles through the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // A playlist with no current index passes getCurrentIndex's value as
                    // TRACK_INDEX unchanged.
                    int index = 0;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", index);
                    // PLAYER_TYPE 0 is the same value onStart sends when binding.
                    intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else {
                if (id == R.id.pause) {
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return;
                    }
                } else if (id == R.id.stop) {
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return;
                    }
                } else if (id == R.id.prev) {
                    // Only when the service is on this playlist does the tap reach the player;
                    // otherwise only the highlighted row moves.
                    if (this.isPlayingCurrentPlaylist()) {
                        intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        return;
                    }

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                } else if (id == R.id.next) {
                    if (this.isPlayingCurrentPlaylist()) {
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        return;
                    }

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                } else if (id == R.id.indicator_shuffle) {
                    // Anything other than SEQUENTIAL counts as shuffled, so a tap always switches
                    // to the other mode with its toast.
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // The cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast naming
                    // each new mode.
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }

                    return;
                }
            }
        }
    }

    /**
     * The item id carries the row and the group carries the action. Groups 1 to 3 set a sound, 4
     * shares, and 6 fetches track info. Groups 11 to 19 act on the cache or the player for that
     * row. A disabled feature breaks out and still returns true, and other groups fall to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedIndex = item.getItemId();
        // An id of -1 means no row, so the superclass handles the item.
        if (selectedIndex != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // The write-settings check comes first, then storage; the same row and
                            // request code are passed to whichever step runs.
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(1, selectedIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(1, selectedIndex);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(2, selectedIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(2, selectedIndex);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(3, selectedIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(3, selectedIndex);
                            return true;
                        }
                        break;
                    case 4:
                        // The share text is built with buildNowPlayingText. When that is empty it
                        // falls back to listening_to with the app name, for example for an item
                        // with no title and no URL.
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(selectedIndex);
                                if (audioItem != null) {
                                    String nowPlayingText = buildNowPlayingText(audioItem);
                                    if (nowPlayingText.length() == 0) {
                                        nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                    }

                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        // Cache and player actions by group: 11 downloads then plays, 12
                        // downloads, 13 cancels, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds
                        // saved progress, and 19 deletes the cached file.
                        switch (groupId) {
                            case 11:
                                if (playlist != null) {
                                    AudioItem audioItemAt = playlist.getItem(selectedIndex);
                                    // Only cacheable items that are not live streams can be
                                    // downloaded; other rows just return true.
                                    if (audioItemAt != null && audioItemAt.isCacheable() && !audioItemAt.type.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // IdGenerator. Matching PendingIntents ignore extras, and
                                        // with flags 0 an existing match keeps its old extras, so
                                        // a shared code could play the wrong row.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItemAt.title;
                                        // The PLAY action and the AudioService class are fixed
                                        // here, so the intent can start playback later without a
                                        // bound instance.
                                        Intent playIntent = new Intent("com.mivorio.dev821064.app954568.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", selectedIndex);
                                        playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }

                                        playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX", Audio515803_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev821064.app954568.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Audio515803_PlaylistManager.createLoadIntent(this, "Audio515803_playlist.json");
                                        // The load intent goes inside the play intent as a
                                        // PendingIntent, so the service can reload this screen's
                                        // saved playlist when it runs.
                                        playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoPlayIntent != null) {
                                            // With the cache service bound, the download is
                                            // requested directly. Otherwise a DOWNLOAD intent
                                            // carries the URL, the autoplay flag and the same
                                            // PendingIntent.
                                            if (audioCacheService != null) {
                                                audioCacheService.download(audioItemAt.url, false, true, autoPlayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItemAt.url);
                                            downloadIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only when getService returned null; the toast
                                        // reports that the audio service could not be started.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                return true;
                            case 12:
                                if (playlist != null) {
                                    AudioItem audioItemAt = playlist.getItem(selectedIndex);
                                    if (audioItemAt != null && audioItemAt.isCacheable() && !audioItemAt.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItemAt.url);
                                            return true;
                                        }
                                        intent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItemAt.url);
                                        intent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                return true;
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem audioItemAt = playlist.getItem(selectedIndex);
                                    if (audioItemAt != null) {
                                        audioCacheService.cancelDownload(audioItemAt.url);
                                        return true;
                                    }
                                }
                                return true;
                            // Both groups play the row exactly as a tap on it does.
                            case 14:
                            case 15:
                                playTrackAt(selectedIndex);
                                break;
                            case 16:
                                // Pause and stop apply only to the row the service is playing on
                                // this playlist; for any other row nothing is sent.
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                                    audioService.resumePosition = 0;
                                    audioService.setContinuePlayback(false);
                                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                return true;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                                    audioService.resumePosition = 0;
                                    audioService.setContinuePlayback(false);
                                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                return true;
                            // For the row now playing, the service seeks to 0 and its saved
                            // progress is cleared. For any other row only the saved progress is
                            // cleared, which needs the cache service. The list is redrawn when
                            // something changed.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    boolean changed = false;
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                                        audioService.resumePosition = 0;
                                        audioService.setContinuePlayback(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getItemKey(selectedIndex), 0);
                                        }

                                        changed = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getItemKey(selectedIndex), 0);
                                        changed = true;
                                    }

                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                return true;
                            case 19:
                                if (playlist != null) {
                                    AudioItem audioItemAt = playlist.getItem(selectedIndex);
                                    if (audioItemAt != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCache(audioItemAt.url);
                                            return true;
                                        }
                                        intent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItemAt.url);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                return true;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        // Groups 11, 14 and 15 break out to these analytics calls and then return
                        // true.
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(selectedIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the share text. A titled item gives the title plus the non-empty album, artist and
     * year in brackets; for example, "Song" with album "A" and year "1999" gives "Song (A, 1999)".
     * Radio items append their URI. An untitled item falls back to its URI. A non-empty result is
     * wrapped in listening_to; an empty one stays empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            nowPlayingText = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // At least one detail triggers the brackets. For example, artist "B" alone gives "Song
            // (B)", and artist "B" with year "2001" gives "Song (B, 2001)".
            if (hasAlbum || hasArtist || hasYear) {
                nowPlayingText = nowPlayingText + " (";
                if (hasAlbum) {
                    nowPlayingText = nowPlayingText + album;
                    if (hasArtist) {
                        nowPlayingText = nowPlayingText + ", " + artist;
                    }

                    if (hasYear) {
                        nowPlayingText = nowPlayingText + ", " + year;
                    }
                } else if (hasArtist) {
                    nowPlayingText = nowPlayingText + artist;
                    if (hasYear) {
                        nowPlayingText = nowPlayingText + ", " + year;
                    }
                } else if (hasYear) {
                    nowPlayingText = nowPlayingText + year;
                }

                nowPlayingText = nowPlayingText + ")";
            }

            // The URL is added only when hasWebUrl is true, after a space when text comes before
            // it.
            if (item.hasWebUrl()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText = nowPlayingText + " ";
                }

                nowPlayingText = nowPlayingText + item.url;
            }
        } else if (item != null && item.url != null && item.url.length() > 0) {
            nowPlayingText = item.url;
        }

        nowPlayingText = nowPlayingText.length() > 0 ? this.getString(R.string.listening_to, nowPlayingText) : "";
        return nowPlayingText;
    }

    /**
     * Sets up the controls, restores saved dialog and refresh state, then obtains a playlist:
     * directly from resources, or through the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts are registered and unregistered through this manager in onStart and
        // onStop.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio515803_activity_title);
        // Inflates the transport controls into the stub. If inflation returns null the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its layout;
            // onToolbarSwatchReady finds the controls by R.id.music_controls.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control gets this activity as its click listener, and onClick tells them apart by
        // view id.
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

        // The adapter is attached later, in refreshList, once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Replaced only while still unset, so an existing value is kept.
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAppNameResId(this);
        }

        // True while track info is shown or still being fetched
        boolean hasState = false;
        // Restores what onSaveInstanceState wrote: dialog fields, the stream known to be empty,
        // any item whose lookup was running, the title, and the refresh flags. A saved pendingItem
        // counts as track info pending.
        if (savedInstanceState != null) {
            hasState = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = hasState;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                hasState = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown again at once, before any service state arrives.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // Restores a pending refresh animation, to be started once onCreateOptionsMenu finds
            // the item.
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Only a fresh launch reads AutoPlayTrack. After recreation the request is not read again,
        // so a rotation does not restart playback.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending is always false here.
        this.autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from the JSON cache.
        // Otherwise the playlist is built from the resource arrays straight away and shown.
        if (!Audio515803_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio515803_track_types, R.array.Audio515803_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // 86400000 ms is 24 hours. It drops to 0 while track info is shown or pending.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || hasState) {
                    maxAge = 0;
                }

                this.loadPlaylistFromCache(maxAge);
            } else {
                // Non-expandable path: the playlist is built in place with the same prefix,
                // source, stored modes and owner class the expansion template uses.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.prefix = "Audio515803/playlist_954568_821064_515803";
                Playlist.PlaylistExpander tracks = pe.fromResources(this, R.array.Audio515803_track_files, R.array.Audio515803_track_titles, R.array.Audio515803_track_descriptions, R.array.Audio515803_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshList();
            }
        } else {
            // While the manager is busy, its next broadcast delivers the playlist. A fresh launch
            // still records whether the playlist is expandable, and a running expansion restarts
            // the animation.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio515803_track_types, R.array.Audio515803_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio515803_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a content ad into the layout; onDelayedAdLoad repeats this call.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        // The display rotation at creation is stored in displayRotation.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 derives the tints from the theme until onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: 2, the track-info view, and 3, the lookup progress. Any
     * other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog by OK or cancel clears showingTrackInfo, so it is not
                        // shown again after recreation or counted as pending in onCreate.
                        Audio515803.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio515803.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task, closes any asset descriptor, clears the
                        // lookup state and removes the dialog, so the next showDialog(3) builds a
                        // fresh one.
                        if (Audio515803.this.pendingInfoTask != null) {
                            Audio515803.this.pendingInfoTask.cancel(true);
                            if (Audio515803.this.pendingInfoFd != null) {
                                try {
                                    Audio515803.this.pendingInfoFd.close();
                                } catch (IOException e) {
                                    // Already closed.
                                }
                            }
                            Audio515803.this.pendingInfoTask = null;
                            Audio515803.this.pendingInfoFd = null;
                            Audio515803.this.pendingItem = null;
                            Audio515803.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item stays only when shareMenuVisible, and the refresh item only when
     * needRefreshAction. Both start false here, so by default both are removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which shows share as a toolbar action.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Once the refresh item exists, an animation recorded by refreshAnimating starts on it.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument variant completes the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference; the binding itself was released in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingInfoTask != null) {
            this.pendingInfoTask.cancel(true);
            this.pendingInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar and overflow items. Repeat items act only with a playlist, and otherwise
     * fall to the superclass through didHandle false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean didHandle;
        switch (menuItem.getItemId()) {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                didHandle = true;
                break;
            case R.id.refresh:
                // The list position is saved first, because the expansion replaces the playlist
                // and refreshList scrolls back to listIndex.
                savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                didHandle = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    didHandle = true;
                } else {
                    didHandle = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    didHandle = true;
                } else {
                    didHandle = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    didHandle = true;
                } else {
                    didHandle = false;
                }
                break;
            // Share text comes, in order of preference, from the service's now-playing text, then
            // from the playlist's current item, then from a generic listening_to line with the app
            // name.
            case R.id.share:
                String nowPlaying = "";
                // A prepared service supplies its text unless it is empty or reads no_track, and
                // the current item's URL is added when hasWebUrl is true.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem curItem = this.audioService.getCurrentItem();
                    if (curItem != null && curItem.hasWebUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + curItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText already wraps its result in listening_to, so nothing is
                    // added here.
                    nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                this.startActivity(intent);
                didHandle = true;
                break;
            // Menu mode changes pass null, so no toast appears; the checked item shows the mode
            // instead.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                didHandle = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                didHandle = true;
                break;
            // The stop action is sent when the service exists, and the item counts as handled
            // either way.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                didHandle = true;
                break;
            default:
                didHandle = false;
        }

        return didHandle ? true : super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground, and
     * clears the retaining flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Fills the dialogs each time they are shown. Dialog 2 shows each section (artist, album,
     * year, shoutcast, description) only when its field is non-empty, hiding the heading, rule and
     * text otherwise. Dialog 3 starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills the dialog only while showingTrackInfo is set and the view exists; otherwise
            // it is shown unchanged.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows track_has_no_title.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                // The shoutcast section appears only for a stream lookup that returned metadata,
                // because fillTrackInfo and the tag listener leave it empty otherwise.
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        // The saved offset is applied only when there is a description to scroll.
                        if (scrollView != null) {
                            // Restore the scroll position once the layout has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio515803.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // Dialog 3 runs the lookup chosen by the item's type. With no pendingItem the progress
            // dialog is simply removed.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // A live stream not known to be empty is queried by TrackInfoFetchTask. A stream
                // already known to be empty shows its plain info at once.
                if (item.type.isLiveStream()) {
                    if (isNewHtmlSource(item.url)) {
                        this.pendingItem = item;
                        // Both callbacks end in showTrackInfo, so the progress dialog always gives
                        // way to the info dialog. A failure counts as no metadata.
                        TrackInfoFetchTask shoutcastTask = new TrackInfoFetchTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(TrackInfo2 result) {
                                // An empty result marks the URL, so the next request for this
                                // stream skips the network.
                                if (result == null || result == TrackInfo2.empty()) {
                                    Audio515803.this.lastBadHtml = item.url;
                                }
                                Audio515803.this.showTrackInfo(item, result);
                            }

                            @Override
                            public void onTrackInfoFailed() {
                                onTrackInfoReady(null);
                            }
                        });
                        // Kept so the progress dialog's cancel and onDestroy can cancel the task.
                        this.pendingInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingItem = item;
                // One listener for both tag readers. It copies the tags into final locals, clears
                // the lookup state at once, and applies the fields on the main thread before
                // showing dialog 2.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(final TrackInfo2 info) {
                        final String title = info.title, album = info.album, artist = info.artist, year = info.year;
                        Audio515803.this.pendingInfoTask = null;
                        Audio515803.this.pendingInfoFd = null;
                        Audio515803.this.pendingItem = null;
                        if (Audio515803.this.handler != null) {
                            Audio515803.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio515803.this.removeDialog(3);
                                    // A missing or empty tag title falls back to the item's title.
                                    // Album, artist and year may stay null, and onPrepareDialog
                                    // hides null sections.
                                    Audio515803.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    Audio515803.this.trackInfoAlbum = album;
                                    Audio515803.this.trackInfoArtist = artist;
                                    Audio515803.this.trackInfoYear = year;
                                    Audio515803.this.trackInfoShoutcast = "";
                                    Audio515803.this.trackInfoDescription = item.description;
                                    Audio515803.this.trackInfoScrollY = 0;
                                    Audio515803.this.showingTrackInfo = true;
                                    Audio515803.this.showDialog(2);
                                }
                            });
                        }
                    }

                    // A failed read shows the item's own data.
                    @Override
                    public void onTrackInfoFailed() {
                        onTrackInfoReady(TrackInfo2.empty());
                    }
                };
                // Asset tracks are read from the APK through a file descriptor; all others go to
                // StreamInfoTask with their URL.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.pendingInfoTask = assetTask;
                    try {
                        String uri = item.url;
                        String folder = this.playlist != null ? this.playlist.audioFolder : null;
                        // A null or empty folder uses the item URL as the asset path; otherwise it
                        // is folder/url. For example, folder "audio" and url "a.mp3" give
                        // "audio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // Kept in pendingInfoFd so cancelling the progress dialog can close it.
                        this.pendingInfoFd = getAssets().openFd(path);
                        assetTask.execute(new AssetFileDescriptor[]{this.pendingInfoFd});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup is dropped and only the
                        // progress dialog is removed; no info dialog appears.
                        e.printStackTrace();
                        this.pendingInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio515803.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask urlTask = new StreamInfoTask(listener);
                this.pendingInfoTask = urlTask;
                urlTask.execute(new String[]{item.url});
                return;
            }
            // With no item there is nothing to look up. Removal is posted, not done inline,
            // because this runs while the dialog is being prepared.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio515803.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes, read through the same getters the
     * indicators use.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // OFF, and any mode other than ONE_TRACK and ALL_TRACKS, checks repeat_mode_off.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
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

                MenuItem checkedItem = repeatMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are 1 to 3 as used in requestStoragePermissionAndSet. A grant sets the
     * sound for the stored row, with code 3 mapping to type 4; a denial does nothing visible.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // 0 is PackageManager.PERMISSION_GRANTED. An empty result array, as when the
                // request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtoneOrSound(this.pendingPermValue, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtoneOrSound(this.pendingPermValue, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtoneOrSound(this.pendingPermValue, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pair is cleared for every code, including those passed to the superclass.
        this.pendingPermRequest = -1;
        this.pendingPermValue = -1;
    }

    /**
     * Only expandable playlists act here. The manager's last status decides: EXPANDED expands
     * again, SAVED reloads the cache with a 24-hour limit, and any other status keeps the current
     * playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio515803_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFromCache(86400000L);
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

    /**
     * retainingInstance is set here and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The lookup item is saved only while a lookup runs, and
     * the scroll offset only while the info dialog is showing, so otherwise onCreate's default of
     * 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The offset is read from the live scroll view, so a restored dialog reopens where the
        // user left it.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // The pending refresh animation is saved under the key onCreate reads back into
        // refreshAnimating.
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services, registers the three receivers, then redraws the controls from whatever
     * state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read again on every start, so a preference change made elsewhere applies the next time
        // the screen is visible.
        this.playbackType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind between bindService and onServiceConnected. onStop
        // resets both flags.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind intent carries the START action and PLAYER_TYPE 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent startIntent = new Intent("com.mivorio.dev821064.app954568.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside, so the cache actions of the row menu reach it.
        if (!this.cacheServiceBound) {
            // The flag comes from bindService's return value, so a failed bind leaves it false and
            // is retried on the next onStart.
            this.cacheServiceBound = this.bindService(new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so one instance is live per visible period.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.ERROR");
            // Every filter includes the DEFAULT category, so a broadcast must match both action
            // and category to arrive.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // This receiver gets the outcome broadcasts of SetRingtoneService.
        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // This receiver gets all five replies from the playlist manager.
        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev821064.app954568.Audio515803.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515803.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515803.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Redraws at once from a service that may already be bound; onServiceConnected redraws
        // again when the binding completes.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * cancels the cache scan, unbinds both services, unregisters all three receivers, stops
     * blinking and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping the save while the manager is busy leaves the file to the running save or
        // expansion.
        if (this.playlistExpandable && !Audio515803_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.pendingCacheTask != null) {
            this.pendingCacheTask.cancel(true);
            this.pendingCacheTask = null;
        }

        // A bind still in progress also holds the connection, so serviceBinding alone is enough to
        // unbind.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Blinking stops and the time label is left visible while the screen is stopped.
        this.resetBlinkState();

        // Nulling titleView and seekBar makes setTrackTitle and refreshPlaybackUi look the views
        // up again after the next start.
        this.titleView = null;
        this.seekBar = null;
        // A refresh still running at stop time loses its animation, and the saved state no longer
        // records it.
        this.stopRefreshAnimation();
    }

    /**
     * Applies the toolbar swatch to the control bar and the icon tints.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the control bar's background alone.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        // The foreground color, possibly -1, goes to applyThemeColors, where -1 means the tint is
        // derived from the theme.
        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the content layout when the base class asks for it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the playlist and settles any auto-play request. An adapter is created on first call;
     * after that only its playlist is swapped.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            // The adapter gets this activity three times, as context, item-click listener and
            // context-menu listener, plus the row layout.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio515803));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // The row saved by savePlaybackState is scrolled back into view, or row 0 on first
            // run.
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // Auto-play is decided only once both the playlist and the service exist. Otherwise
            // the request waits for onServiceConnected.
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist;
                // Auto-play fires only when the service is stopped, or when it is paused on another
                // playlist. The request is used up either way.
                if (this.autoPlayTrack >= 0) {
                    // For example, AutoPlayTrack 4 with the service paused on another playlist
                    // plays row 4. If the service is paused on this playlist or is playing,
                    // nothing starts.
                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // Without a pending request the method stops here, before clearing anything.
                    if (!this.autoPlayPending) {
                        return;
                    }

                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrackAt(0);
                    }
                }

                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService while the screen is
     * started.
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

    /**
     * Handles the manager's replies. LOADED and EXPANDED take the playlist from the manager's
     * static slot, reapply the stored modes and reconcile it with the service. LOADED also saves
     * it and redraws the controls, while EXPANDED ends the refresh animation. NOT_LOADED starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // setPlaylist ends up true only when the service exists and holds no playlist or one
            // isSameAs the current local playlist. It is decided before this.playlist is replaced.
            boolean setPlaylist = true;
            if ("com.mivorio.dev821064.app954568.Audio515803.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio515803.this.audioService == null
                        || Audio515803.this.audioService.getPlaylist() != null && !Audio515803.this.audioService.getPlaylist().isSameAs(Audio515803.this.playlist)) {
                    setPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio515803.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio515803.this.getShuffleMode();
                // The slot holds the playlist the manager just produced. A null leaves the screen
                // unchanged.
                Playlist pl = Audio515803_PlaylistManager.getLastPlaylist();
                if (pl != null) {
                    Audio515803.this.playlist = pl;
                    Audio515803.this.playlist.repeatMode = repeatMode;
                    Audio515803.this.playlist.shuffleMode = shuffleMode;
                    // setPlaylistFromManager is called after the assignment above, so it compares
                    // the service's playlist with the new one.
                    Audio515803.this.setPlaylistFromManager(Audio515803.this.playlist);
                    Audio515803.this.refreshList();
                    Audio515803.this.updateModeIndicators();
                    // The loaded playlist is saved straight back, so the file reflects the modes
                    // just applied.
                    Audio515803.this.savePlaylist();
                    // A second, direct handover that also resets resumePosition, covering the case
                    // setPlaylistFromManager may have returned from early.
                    if (setPlaylist) {
                        Audio515803.this.audioService.setPlaylist(Audio515803.this.playlist);
                        Audio515803.this.audioService.resumePosition = 0;
                    }

                    // Controls are redrawn and blinking resumes if the service is paused on the
                    // new playlist.
                    Audio515803.this.refreshPlaybackUi();
                    if (Audio515803.this.audioService != null && Audio515803.this.isPlayingCurrentPlaylist()
                            && Audio515803.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio515803.this.startBlink();
                    }
                }
                return;
            }

            // The cache could not be used, so the playlist is rebuilt from resources.
            if ("com.mivorio.dev821064.app954568.Audio515803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio515803.this.expandPlaylist();
                return;
            }

            // Same steps as LOADED except the save and the control refresh; the animation stops
            // whether or not a playlist arrived.
            if ("com.mivorio.dev821064.app954568.Audio515803.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio515803.this.audioService == null
                        || Audio515803.this.audioService.getPlaylist() != null && !Audio515803.this.audioService.getPlaylist().isSameAs(Audio515803.this.playlist)) {
                    setPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio515803.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio515803.this.getShuffleMode();
                Playlist pl = Audio515803_PlaylistManager.getLastPlaylist();
                if (pl != null) {
                    Audio515803.this.playlist = pl;
                    Audio515803.this.playlist.repeatMode = repeatMode;
                    Audio515803.this.playlist.shuffleMode = shuffleMode;
                    Audio515803.this.setPlaylistFromManager(Audio515803.this.playlist);
                    Audio515803.this.refreshList();
                    Audio515803.this.updateModeIndicators();
                    if (setPlaylist) {
                        Audio515803.this.audioService.setPlaylist(Audio515803.this.playlist);
                        Audio515803.this.audioService.resumePosition = 0;
                    }
                }

                Audio515803.this.stopRefreshAnimation();
                return;
            }

            // Only ERROR reaches the status switch. PLAYLIST_SAVED and any other action end here
            // with no effect.
            if (!"com.mivorio.dev821064.app954568.Audio515803.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev821064.app954568.Audio515803.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException on a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only a failed expansion changes the screen, by stopping the refresh
                        // animation; failed saves and loads leave it as it is.
                        case ERROR_EXPANDING:
                            Audio515803.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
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
     * Applies the service's broadcasts to the controls, but only while the service plays this
     * screen's playlist. Broadcasts about any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio515803.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives by name, and valueOf throws on a null or unknown name.
                String stateName = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.STATE");
                intent.getIntExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing counts as playing for the buttons; the title takes the service's
                    // text and the bar and time reset to zero.
                    case Preparing:
                        if (Audio515803.this.audioService != null) {
                            Audio515803.this.setTrackTitle(Audio515803.this.audioService.getNowPlayingText());
                        }

                        Audio515803.this.updatePlayPauseButtons(true);
                        Audio515803.this.resetBlinkState();
                        if (Audio515803.this.seekBar != null) {
                            Audio515803.this.seekBar.setProgress(0);
                        }

                        Audio515803.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped blanks a real title but keeps no_track, so an empty list still reads
                    // no_track.
                    case Stopped:
                        Audio515803.this.resetSeekBar();
                        Audio515803.this.updatePlayPauseButtons(false);
                        Audio515803.this.resetBlinkState();
                        if (Audio515803.this.statusText != null && !Audio515803.this.statusText.equals(Audio515803.this.getString(R.string.no_track))) {
                            Audio515803.this.setTrackTitle("");
                        }
                        break;
                    // Playing redraws everything, which also restarts the once-a-second position
                    // updater.
                    case Playing:
                        Audio515803.this.refreshPlaybackUi();
                        Audio515803.this.updatePlayPauseButtons(true);
                        Audio515803.this.resetBlinkState();
                        break;
                    // Paused shows the play button and blinks the time until playback resumes or
                    // stops.
                    case Paused:
                        Audio515803.this.updatePlayPauseButtons(false);
                        Audio515803.this.startBlink();
                        break;
                    default:
                        break;
                }

                // Each state change redraws the rows, so the playing row's marking follows the
                // state.
                RecyclerView.Adapter adapter = Audio515803.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seek positions pushed by the service move the thumb and label between updater ticks;
            // a missing extra counts as 0.
            if ("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio515803.this.seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev821064.app954568.extra.SEEK_POSITION", 0);
                    Audio515803.this.seekBar.setProgress(pos);
                    Audio515803.this.setCurrentTimeText(TimeFormatter.format(pos));
                }
                return;
            }
            // An empty or missing text shows no_track. A real text that arrives while the service
            // is stopped and a real title is shown becomes blank instead.
            if ("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio515803.this.audioService != null && Audio515803.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio515803.this.statusText != null
                            && !Audio515803.this.statusText.equals(Audio515803.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio515803.this.getString(R.string.no_track);
                }

                Audio515803.this.setTrackTitle(text);
                return;
            }
            // Only ERROR acts here, showing its message as the title; TRACK_CHANGED and anything
            // else are ignored.
            if (!"com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev821064.app954568.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio515803.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background scan that reconciles the cache service's records with files on disk and with the
     * player. It returns whether any record changed, and onPostExecute then redraws the list.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * activity must be assigned before execute, since doInBackground reads it on the first
         * line.
         */
        Audio515803 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updatesNeeded = false;
            // Needs both a playlist and the bound cache service; otherwise nothing is checked and
            // false is returned.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // With auto-cache off, every downloaded record is unmarked, because the disk check
                // below needs cacheEnabled.
                boolean cacheEnabled = CacheSettings.isAutoCacheEnabled();
                boolean autoQueue = CacheSettings.isFetchQueuedEnabled();
                AudioItem current;
                AudioItem item;
                String uri;
                boolean isCurrent;
                CacheItem cacheItem;
                int count;
                if (this.activity.audioService != null) {
                    // Decides which row counts as the service's current track. isCurrent is only
                    // ever used together with isActivePlaylist.
                    boolean isActivePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    if (isActivePlaylist) {
                        current = this.activity.audioService.getCurrentItem();
                    } else {
                        // With another playlist active, the value of current does not matter: both
                        // later tests on isCurrent are paired with isActivePlaylist.
                        current = AudioItem.empty();
                    }

                    count = this.activity.playlist.size();

                    // The loop checks isCancelled on every row, so onStop's cancel ends the scan
                    // early.
                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            uri = item.url;
                            isCurrent = item.isSameTrack(current);
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A record marked downloaded whose file is gone, or with
                                // auto-cache off, is unmarked.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        updatesNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updatesNeeded = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED rows start downloading when fetching queued items is
                                // enabled, under the same cacheable and not-live rule as the
                                // menu's download action.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updatesNeeded = true;
                                }
                            }

                            // The current row is marked STREAMING or PLAYING while playing, or
                            // PAUSED while paused; a stopped player leaves its mark unchanged.
                            if (isActivePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    updatesNeeded = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updatesNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the disk checks run; no play-state marks
                    // change.
                    count = this.activity.playlist.size();

                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            uri = item.url;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        updatesNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updatesNeeded = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return new Boolean(updatesNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws only for a task that was not cancelled and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatesNeeded = (Boolean) result;
            if (!this.isCancelled() && updatesNeeded.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
