/*
 * Shows a playlist of audio tracks with player controls and drives a bound playback service
 * (AudioService) and a bound cache service (AudioCacheService), mostly by sending them intents.
 * The playlist is either built at once from resource arrays or loaded, expanded and saved by a
 * separate playlist-manager service, whose results arrive as local broadcasts at
 * PlaylistManagerReceiver and replace the playlist field. Service bindings and the three broadcast
 * receivers are set up in onStart and torn down in onStop, so service-dependent fields are only
 * usable between those calls. Track details are fetched by showing progress dialog 3, whose
 * preparation starts a background task; the result is copied into the trackInfo fields and shown
 * in dialog 2. Setting a ringtone, notification or alarm sound first passes through a
 * write-settings check and a storage-permission check, with the chosen type and track parked in
 * the pendingPermission fields between the steps.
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
import android.content.pm.PackageManager;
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
 * Serves as the click listener for every control button, and as the row-click and row-context-menu
 * listener of the PlaylistAdapter it creates in refreshPlaylistView.
 */
public class Audio515976 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist, null until onCreate builds it or a manager broadcast delivers
     * one. onServiceConnected may swap in the service's instance when isSameAs matches, so both
     * sides then share the same object and its current index.
     */
    private Playlist playlist;

    private LocalBroadcastManager broadcastManager;
    private int toolbarColor;

    /**
     * Starts at -1 as a "not set" marker; onCreate fills it once from AppInfo.getAppNameResId, and
     * it is later passed to AppInfo.getAppName to build the fallback share text.
     */
    int defaultColor = -1;
    /**
     * -1 in either field means no ringtone request is waiting. The type codes 1, 2 and 3 are also
     * used as the permission request code, so onRequestPermissionsResult can tell which kind of
     * sound to set.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Overwritten in onStart from PodcastPreferences on each start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the one
     * Toast instead of creating another.
     */
    private Toast toast = null;

    /**
     * Mirrors the last text given to setTrackTitle; it is saved and restored across recreation and
     * compared with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; almost every control
     * path checks it for null before sending intents.
     */
    private AudioService audioService;
    /**
     * controlColor tints the main buttons and texts and tintColor the shuffle and repeat
     * indicators; applyToolbarColors recomputes both, and these initial values apply only until it
     * runs.
     */
    private int controlColor = -536870913;
    private int tintColor = -536870913;

    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested stops onStart from issuing a second bindService while one is still pending;
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These flags decide which entries onPlaylistItemContextMenu adds and whether
     * onCreateOptionsMenu pins or removes the share action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Flipped on each blink tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so work posted to it from task callbacks runs
     * on the UI thread, where dialogs may be removed and shown.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheSyncTask;
    private int displayRotation = -1;

    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, -1 when none. It is
     * consumed, and reset to -1, by onServiceConnected or refreshPlaylistView, whichever can play
     * first.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, the next playlist refresh or service connection starts track 0; onCreate resets
     * it to false.
     */
    private boolean startFromBeginning;
    /**
     * True when Playlist.resourcesLoaded reports the playlist as manager-driven. It gates the
     * refresh action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * cacheBound holds the result of bindService, so it is true once the bind is accepted, before
     * audioCacheService is set; boundCacheConnection is cleared on disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSession boundCacheConnection;

    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu replays it once the menu item is available.
     */
    private boolean progressStartPending;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * State of the track info dialog (dialog 2). applyTrackInfo fills it, onPrepareDialog renders
     * it, and onSaveInstanceState and onCreate carry it across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The in-flight track info fetch: the item being examined, its task and, for asset items, the
     * open file descriptor. showTrackInfo, the progress dialog's cancel listener and onDestroy
     * clear them.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    AssetFileDescriptor pendingFd;
    /**
     * URL whose metadata fetch last failed. hasNewTrackInfo compares against it so a failing live
     * stream is not fetched again; it is volatile because a task callback may write it off the UI
     * thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    /**
     * Adopts or hands over a playlist when the playback service connects, then starts any pending
     * autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read through its reference;
            // the checks below still allow audioService to be null.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            // Refreshes the seek bar, times, title and buttons now that the service's state can be
            // read.
            updateFromService();
            // A recreated activity has no blink running, so it restarts the blink when the service
            // is already paused on this activity's playlist.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds the same playlist, its instance is adopted so
                    // both share one current index; the resume position is reset and
                    // continue-playback is turned off. A non-empty, different service playlist is
                    // left as it is.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Reached when the service has no playlist or an empty one, so this activity's
                    // playlist is handed over.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                }
                // Autoplay waits until here because playTrackAt needs audioService. The request is
                // cleared after use so a later rebind does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrackAt(0);
                    startFromBeginning = false;
                }
            }
            // Indicators follow the stored preference modes, not the service's playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on each connect it selects "audio_cache.dat" and then
     * merges "Audio515976_cache.dat", in that order.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio515976_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            boundCacheConnection = null;
        }
    };

    // Makes the current time blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText and cleared by nothing
            // else, so a tick before that lookup does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time, then reposts itself after 1000 ms only while the
     * service reports playing, so the loop ends by itself on pause or stop and updateFromService
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means no position is known, and the time is shown as "0:00".
                if (position == -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Title "Intro", artist "Band" and album "Live" give "Intro
     * (Band, Live)"; with only the year, "Intro (year)". For URL items the uri is appended after a
     * space. With no title the uri alone is used, and a null item gives an empty name. A non-empty
     * result is passed through the listening_to format; an empty one is returned as it is.
     */
    private String buildNowPlayingText(AudioItem item) {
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
                // Parentheses are added only when at least one of artist, album and year is
                // present; with none, the bare title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        // Without an artist the album leads, so title "Intro", album "Live" and
                        // year "2001" give "Intro (Live, 2001)".
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (item.hasWebUrl()) {
                    // The title is non-empty in this branch, so a space always separates it from
                    // the URL: "Intro" with URL "u" gives "Intro u".
                    text = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    text = title;
                }
            } else if (item.url != null && item.url.length() > 0) {
                text = item.url;
            }
        }
        // The empty case skips the listening_to format, so callers can detect "" and substitute
        // their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second step of setting a sound: needs WRITE_EXTERNAL_STORAGE. If granted, it sets the sound
     * at once; otherwise it asks, and the pending fields stay set so onRequestPermissionsResult
     * can finish the job.
     */
    private void requestStoragePermissionAndSet(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        // The pending fields are stored before any branch, so every path, including the dialog,
        // can read them later.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a confirm dialog explains the
            // request first, and only its OK button triggers the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE. The request code is the pending
                        // type, so the result arrives as code 1, 2 or 3.
                        case -1:
                            ActivityCompat.requestPermissions(Audio515976.this,
                                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
                            return;
                        // -2 is BUTTON_NEGATIVE; declining, like any other button, drops the
                        // pending request.
                        case -2:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            // No rationale needed, so it asks directly; the type doubles as the request code, and
            // the pending fields stay set for the result callback.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            return;
        }
        // Maps the menu type codes to the sound codes used by setRingtoneOrSound and
        // getRingtoneTypeName: 1 ringtone to 1, 2 notification to 2, and 3 alarm to 4.
        switch (type) {
        case 1:
            setRingtoneOrSound(track, 1);
            break;
        case 2:
            setRingtoneOrSound(track, 2);
            break;
        case 3:
            setRingtoneOrSound(track, 4);
            break;
        default:
            break;
        }
        // The request is finished here, so the pending fields go back to -1.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * First step when the app may not write system settings: asks for confirmation, then opens the
     * system screen for this package. onActivityResult continues with
     * requestStoragePermissionAndSet.
     */
    private void requestWriteSettingsAndSet(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case -1:
                    // Opens the platform's write-settings screen for this package's own name.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev821064.app954568"));
                    // Request code 50 is the one onActivityResult checks before resuming the
                    // ringtone flow.
                    startActivityForResult(intent, 50);
                    return;
                case -2:
                default:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAgeMillis is passed as given;
     * onCreate sends 86400000 ms (24 hours), or 0 when track info is shown or pending. The outcome
     * arrives as a broadcast at PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515976.PlaylistManager.action.LOAD", null, this, Audio515976_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515976_playlist.json");
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the fields that onPrepareDialog(2) renders. Artist, album and year are set to "" on
     * every path, so those sections are hidden, and the description always comes from the item.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastText;
        // TrackInfo2.empty() is compared by reference, so only that exact instance counts as "no
        // info".
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is appended after two line separators: item "Radio" and song
            // "Tune" give "Radio", an empty line, then "Tune".
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String statusLine;
            // Any non-zero online value counts as online.
            if (trackInfo.online != 0) {
                statusLine = getString(R.string.metadata_status_online);
            } else {
                statusLine = getString(R.string.metadata_status_offline);
            }
            // The stream statistics become five lines: status, current and unique listeners, peak,
            // maximum and bitrate.
            shoutcastText = statusLine + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Negative positions are ignored; any other position is passed to playTrackAt.
     */
    @Override
    public final void onPlaylistItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's context menu. Each item id is the row position and each group id names an
     * action, which onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound and 4 share. An invalid position adds nothing.
     */
    @Override
    public final void onPlaylistItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, since setRingtoneOrSound refuses ringtones
            // without it.
            if (ringtoneAllowed && hasPhoneService()) {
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio515976_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles only request code 50, the return from the write-settings screen. Permission granted
     * and a request pending: continue to the storage step; otherwise drop the pending request. The
     * superclass is called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both fields must be set; if either was reset meanwhile, nothing further happens.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player bar buttons by view id. Play, pause and stop go to the service as
     * intents; previous and next use the service only when it plays this activity's playlist, and
     * otherwise just move the selection in the local playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            // Play hands this playlist to the service before sending the play intent, so playback
            // starts on this list at its current index, or at 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    // The action and class come from the bound service, so the intent reaches the
                    // same service instance.
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // The service skips only when it holds this playlist; otherwise the local playlist
                // moves its current index and the rows are redrawn without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // Any mode other than SEQUENTIAL counts as on, so a press switches it to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                    return;
                }
            }
        }
    }

    /**
     * Handles context menu choices. The item id is the row index and the group id selects the
     * action. Group ids outside those listed go to the superclass, while every listed group
     * reaches the final return true even when nothing was done, for example ringtone with
     * ringtoneAllowed false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // -1 means the item carries no row index, so it is not one of this activity's row actions.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
        // Track info: the item is parked in pendingTrackItem and progress dialog 3 is shown;
        // onPrepareDialog(3) then starts the fetch for it.
        case 6:
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingTrackItem = item;
                    showDialog(3);
                }
            }
            break;
        // Ringtone: the write-settings step is taken first when needed, then the storage step;
        // type 1 travels through both.
        case 1:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(1, itemId);
                } else {
                    requestWriteSettingsAndSet(1, itemId);
                }
                return true;
            }
            break;
        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(2, itemId);
                } else {
                    requestWriteSettingsAndSet(2, itemId);
                }
                return true;
            }
            break;
        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(3, itemId);
                } else {
                    requestWriteSettingsAndSet(3, itemId);
                }
                return true;
            }
            break;
        // Share: builds text from the row's item; an empty result falls back to listening_to with
        // the app name, and the send intent is started only when an item was found.
        case 4:
            if (shareAllowed) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        String text = buildNowPlayingText(item);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                        }
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;
        // Download, then play: a PendingIntent that plays this row in AudioService is handed to
        // the cache service, which can fire it when the download finishes. Only cacheable items
        // that are not live streams qualify.
        case 11:
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    // Fresh request codes from IdGenerator keep the PendingIntents apart; the
                    // platform reuses a PendingIntent with the same request code and an equal
                    // intent.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = item.title;

                    // The play intent carries the row index, the playlist id, the manager's action
                    // prefix and, when present, the title.
                    Intent playIntent = new Intent("com.mivorio.dev821064.app954568.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX", Audio515976_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev821064.app954568.extra.TITLE", title);
                    }

                    // A second PendingIntent lets the receiver reload the saved playlist file via
                    // the manager before playing.
                    Intent loadIntent = Audio515976_PlaylistManager.createLoadIntent(this, "Audio515976_playlist.json");
                    playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent != null) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the autoplay extras starts it.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.url, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;
        // Download only: same eligibility as group 11, without the play intent.
        case 12:
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(item.url);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", item.url);
                        downloadIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                    return true;
                }
            }
            break;
        // Cancelling a download needs the bound cache service; without it the group ends without
        // doing anything.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    audioCacheService.cancelDownload(item.url);
                    return true;
                }
            }
            break;
        // Both group ids play the row's track.
        case 14:
        case 15:
            playTrackAt(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        // Pause applies only when this row is the service's current track in this playlist; the
        // resume position and continue-playback are reset first.
        case 16:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.resumePosition = 0;
                audioService.setContinuePlayback(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                return true;
            }
            break;
        // Stop follows the same rule as pause: only for the current track of the service's
        // playlist.
        case 17:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.resumePosition = 0;
                audioService.setContinuePlayback(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                return true;
            }
            break;
        // Restart from zero: the current track is sought to 0 and its saved progress cleared; any
        // other track only has its saved progress cleared, which needs the cache service.
        case 18:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    // Saved progress is keyed by the playlist's item key, not by the URL.
                    audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        // Deletes the row's cached file, through the bound service or a DELETE intent when not
        // bound.
        case 19:
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(item.url);
                    } else {
                        Intent deleteIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", item.url);
                        startService(deleteIntent);
                    }
                    return true;
                }
            }
            break;
        default:
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the controls and the list, restores saved state, then chooses where the playlist
     * comes from: a manager load, a direct build from resource arrays, or waiting on a load
     * already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio515976_activity_title);

        // The controls layout is inflated into a stub; if inflation yields no view, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id given in its own layout.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not cached; updatePlayPauseButtons uses the same
        // fallback.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // onCreate assumes the layout has this view; the calls below use it without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once; a later onCreate on the same instance keeps the value.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        // The keys must match those written in onSaveInstanceState, including the spelling of
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed to the view at once so the bar shows it before the
            // service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not replay an autoplay.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        startFromBeginning = false;

        // No manager load is running, so the playlist source can be decided here.
        if (!Audio515976_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio515976_track_types, R.array.Audio515976_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours.
                long maxAge = 86400000L;
                // While track info is showing or being fetched, the load is asked for with a
                // maximum age of 0.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                startPlaylistLoad(maxAge);
            } else {
                // A playlist that is not manager-driven is built directly from the four resource
                // arrays with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.prefix = "Audio515976/playlist_954568_821064_515976";
                Playlist.PlaylistExpander tracks = builder.fromResources(this, R.array.Audio515976_track_files, R.array.Audio515976_track_titles, R.array.Audio515976_track_descriptions, R.array.Audio515976_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already in progress, so this only restores the flags on a fresh start and
            // shows refresh progress while the manager is expanding; the result arrives by
            // broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio515976_track_types, R.array.Audio515976_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio515976_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // a color.
        applyToolbarColors(-1);
    }

    /**
     * Creates dialog 2, the track info view, and dialog 3, the progress shown while the info is
     * fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // OK and cancel both clear the flag, so a recreated activity does not reopen
                    // the dialog.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
        case 3:
            // Indeterminate progress; cancelling it stops the fetch started in onPrepareDialog(3).
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling acts only while a task is pending: it stops the task, closes any
                    // open asset descriptor and clears the pending state.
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
                        // Removing the dialog means the next showDialog(3) builds a fresh one and
                        // runs onPrepareDialog again.
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Pins the share action only when showShareAction is set and otherwise removes it. The refresh
     * item stays only when needRefreshAction is set, and a progress request queued before the menu
     * existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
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
            if (progressStartPending) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant takes the inflater and a false flag; its result is returned as
        // is.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference before the superclass tears the
     * activity down.
     */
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

    /**
     * Handles the options menu. Refresh re-expands the playlist, share builds "listening to" text,
     * and the shuffle, repeat and stop entries change modes or playback; an entry left unhandled
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
        default:
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding so refreshPlaylistView can scroll back
            // to it when the new list arrives.
            savePlaylistPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.share:
            String text = "";

            // A prepared service supplies the text: its now-playing string, skipped when it equals
            // no_track, and then the current item's web URL after a space.
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                // Now-playing "Song" with a web URL "u" gives the listening_to text for "Song", a
                // space, then "u".
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasWebUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a prepared service, the playlist's current item is used, through the
                // same formatter as the row share.
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            // Empty text falls back to listening_to with the app name, so the share is never
            // blank.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
            }

            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            startActivity(intent);
            handled = true;
            break;

        // The shuffle choices set handled, so the item is not passed to the superclass.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = true;
            break;
        // The repeat entries count as handled only with a playlist; without one they go to the
        // superclass.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        // Stop is marked handled even when no service is bound.
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position, player state and current track each time the activity
     * pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Prepares dialog 2 by filling the track info view, or dialog 3 by starting the fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                String title = trackInfoTitle;
                // A null or empty title shows the track_has_no_title text instead.
                if (title == null || title.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }
                titleView.setText(title);
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, stream statistics, description) shows its
            // heading, divider and text only when its field is non-empty, and otherwise hides all
            // three.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll restore is posted, so it runs after the text has been laid out;
                    // an earlier scroll would be limited by the old content height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
            return;
        }
        // Ids other than 2 and 3 need nothing further.
        if (id != 3) {
            return;
        }
        final AudioItem item = pendingTrackItem;
        // Nothing to fetch, so the progress dialog is removed in a posted runnable after this
        // preparation returns.
        if (item == null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
            return;
        }
        // Live streams: metadata is fetched only when the URL is not the last one that failed,
        // otherwise empty info is shown at once.
        if (item.type.isLiveStream()) {
            if (hasNewTrackInfo(item.url)) {
                pendingTrackItem = item;
                TrackInfoTask.Listener metadataCallback = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfoReady(TrackInfo2 trackInfo) {
                        showTrackInfo(item, trackInfo);
                    }

                    @Override
                    public final void onTrackInfoFailed() {
                        // A failure records the URL so the next request for it skips the fetch.
                        lastBadHtml = item.url;
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                };
                TrackInfoFetchTask metadataTask = new TrackInfoFetchTask(metadataCallback);
                pendingTask = metadataTask;
                metadataTask.execute(new String[] { item.url });
                return;
            }
            showTrackInfo(item, TrackInfo2.empty());
            return;
        }
        // Non-live items share one callback; on failure it shows empty info without recording the
        // URL.
        pendingTrackItem = item;
        TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
            @Override
            public final void onTrackInfoReady(TrackInfo2 trackInfo) {
                showTrackInfo(item, trackInfo);
            }

            @Override
            public final void onTrackInfoFailed() {
                showTrackInfo(item, TrackInfo2.empty());
            }
        };
        // Asset items are read from the app's assets through a file descriptor kept in pendingFd
        // so the cancel listener can close it.
        if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(streamCallback);
            pendingTask = assetTask;
            try {
                String uri = item.url;
                String folder = playlist != null ? playlist.audioFolder : null;
                // A folder is prefixed only when non-empty: folder "audio" and URL "a.mp3" open
                // "audio/a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                pendingFd = getAssets().openFd(path);
                assetTask.execute(new AssetFileDescriptor[] { pendingFd });
                return;
            } catch (IOException e) {
                // Opening the asset failed: the pending state is cleared, and the info dialog is
                // shown with empty info, so the item's title and description still appear.
                e.printStackTrace();
                pendingTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            applyTrackInfo(item, TrackInfo2.empty());
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
                return;
            }
        }
        // Any other item is examined as a stream by its URL.
        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
        pendingTask = streamTask;
        streamTask.execute(new String[] { item.url });
    }

    /**
     * Request codes 1 to 3 are the type codes sent by requestStoragePermissionAndSet; a grant sets
     * the matching sound (ringtone 1, notification 2, alarm 4). Denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOrSound(pendingPermissionTrack, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOrSound(pendingPermissionTrack, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOrSound(pendingPermissionTrack, 4);
            }
            break;
        }
        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem checkedItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    checkedItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                // Starts at the "off" entry, so OFF and any other value both check it.
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = repeatSubMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For a manager-driven playlist, refreshes ads and acts on the manager's stored status:
     * EXPANDED triggers a new expansion, and SAVED a reload with a 24-hour maximum age; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio515976_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
     * Marks that the instance is being retained across a configuration change; onPause sets it
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item whose info was being fetched is stored only when present; onCreate treats its
        // presence as "fetch in progress".
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers with the local broadcast manager. Each
     * step is guarded so a repeated start neither binds twice nor registers a receiver twice, and
     * onStop reverses all of them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The stored player type is read here, while the intents below put 0 in their player-type
        // extra.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested is set before binding so a second onStart before the connection arrives
        // does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev821064.app954568.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside, so the cache actions of the row menu reach it.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class),
                    audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts: state, now-playing text, position, track change and error.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.Audio515976.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515976.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515976.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the UI from whatever service state is already known, before the new connection
        // reports.
        updateFromService();
    }

    /**
     * Undoes onStart: saves a manager-driven playlist, cancels the cache sync, unbinds both
     * services, unregisters every receiver, and drops cached views so the next start looks them up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving.
        if (playlistExpandable && !Audio515976_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling the sync task stops its loops and keeps onPostExecute from touching the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested alone is enough to unbind, covering a bind whose connection has not
        // arrived yet.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(audioCacheConnection);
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
        // The blink is stopped and the time made visible so it is not left hidden mid-blink.
        resetBlinkState();
        // Cached views are cleared so later code finds them again with findViewById.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    /**
     * -1 as the toolbar color means none was supplied, so the controls background stays as it is;
     * the swatch color is passed on, where -1 means "derive from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int color, int swatchColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, so the
     * service finds it when the intent arrives.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515976.PlaylistManager.action.SAVE", null, this, Audio515976_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515976_playlist.json");
        Audio515976_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Only acts when both the timer and the time view exist.
     */
    private void resetBlinkState() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the first fully visible row under "listIndex" for refreshPlaylistView, plus the
     * player state and current track when a playlist exists.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // -1 (no fully visible row, as with an empty list) is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be stopped.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Empty or null messages are ignored.
     */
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
     * Creates the adapter on first use and swaps the playlist into it later, scrolls to the saved
     * row, then runs a pending autoplay when the service is known.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter gets this activity three times: as context and as the click and context-menu
        // listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515976));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            // Scrolls to the row saved by savePlaylistPosition, or row 0 when none was saved.
            int savedIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another playlist. If
            // it is paused on this playlist the paused track is left alone, but the request is
            // still consumed.
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startFromBeginning) {
                // Same rule for a start from the beginning, which plays track 0.
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
            } else {
                // No pending request, so startFromBeginning needs no reset.
                return;
            }
            startFromBeginning = false;
        }
    }

    /**
     * True when telephony reports a phone type, and also when no TelephonyManager is returned.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Exactly one of the play and pause buttons is visible; pause shows only while playing this
     * activity's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the player bar from the service. When the service holds this playlist, it enables
     * seeking, sets max, position, times and title and starts the progress loop; otherwise it
     * resets every control to its idle state. Without a seek bar in the layout, nothing happens.
     */
    private void updateFromService() {
        // Looked up on every call, because onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only the service's copy of this playlist drives the bar; another playlist leaves it
            // idle.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status is known,
                    // or the status is no_track, so a custom status survives the refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // Position -1 is shown as 0 and "0:00"; a duration of -1 also shows "0:00".
                    if (position == -1) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The progress loop starts only while playing; progressUpdater keeps itself
                    // going from then on.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags are handled; a seek reaches the service only while it
                        // plays this playlist, but the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            } else {
                // Idle state: disabled bar, zero times, no_track title, blink stopped, and the
                // rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinkState();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local and the service playlists, updates the indicator, stores
     * the mode under "PLAYLIST_MODE" (read back by getShuffleMode) and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles the local playlist; turning it off only changes the
            // mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist gets the same mode and is reshuffled only when sharesOrderWith
        // does not report this activity's playlist; without a local playlist it is always
        // reshuffled.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;
                if (playlist != null) {
                    reshuffle = !servicePlaylist.sharesOrderWith(playlist);
                }
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPreferences5();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service, then on the local playlist, then on the indicator, and
     * stores it under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPreferences5();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            // SHUFFLE keeps the current icon and only switches the tint to controlColor.
            case SHUFFLE:
                shuffleButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF and unknown modes use the plain icon with tintColor; ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both with controlColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A named preferences file rather than the per-activity preferences, so every component
     * opening the same name sees the stored modes.
     */
    private SharedPreferences getPreferences5() {
        return getSharedPreferences("com.mivorio.dev821064.app954568.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Selects a track and asks the service to play it. The selection is stored even when playback
     * cannot start, so the list shows it.
     */
    private void playTrackAt(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(track);
        }
        // Without an adapter item at that index or a bound service, only the selection changes.
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setContinuePlayback(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", track);
        startService(intent);
        // The cached title view is dropped so the next setTrackTitle looks it up again.
        trackTitleView = null;
        // If not yet bound, the play intent is reused to bind and onServiceConnected refreshes the
        // UI; otherwise the UI is refreshed now.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateFromService();
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * From API 23 the app needs explicit permission to write system settings; on older versions
     * writing is allowed, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Accepts only the sound codes 1, 2 and 4; anything else throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
        case 1:
            return getString(R.string.ringtone);
        case 2:
            return getString(R.string.notification_sound);
        case 4:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL. valueOf never returns null and
     * throws for an unknown name, so the fallbacks to the playlist and the service apply only when
     * no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPreferences5();
        Playlist.ShuffleMode shuffle = null;
        if (preferences != null) {
            shuffle = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    /**
     * Same scheme for repeat, defaulting to OFF; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPreferences5();
        Playlist.RepeatMode repeat = null;
        if (preferences != null) {
            repeat = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    /**
     * True whenever the service holds a playlist that isSameAs this activity's, whether it is
     * playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Hands a new playlist to the service while keeping the service's current track and player
     * state. A service playlist that neither equals the field playlist nor isSameAs the new one is
     * left in place, and the method returns without handing anything over.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.refreshState();
            // Matching playlists need no index fix, so the hand-over skips straight to the state
            // copy.
            if (!servicePlaylist.isEqualTo((Object) playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // The service's current index is kept when it still points at the service's
                // current item; otherwise the item is searched in the new list, first as an item,
                // then by URL. Example: index 3 no longer matches, the item is found at 5, so the
                // new list gets 5.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = newPlaylist.indexOf(item);
                        if (index == -1) {
                            index = newPlaylist.indexOfUrl(item.url);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index the new list cannot hold (such as -1) leaves its current index as it
                // was.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list takes over the service's playback state so the rows show the right play
            // state.
            newPlaylist.playerState = audioService.getPlaybackState();
        }
        // Reached also when the service had no playlist at all.
        audioService.setPlaylist(newPlaylist);
        audioService.resumePosition = 0;
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the cache
     * path the service reports.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise remembers the request
     * in progressStartPending for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        boolean pending = true;

        if (refreshMenuItem != null) {
            pending = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressStartPending = pending;
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays, with save-after-expanding
     * set, and shows refresh progress until PLAYLIST_EXPANDED or an ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515976.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio515976_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.prefix = "Audio515976/playlist_954568_821064_515976";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // A base playlist with the stored modes and owner class is placed in the manager's static
        // slot before the intent is sent.
        Audio515976_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515976_track_files);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515976_track_titles);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515976_track_descriptions);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515976_track_types);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515976_playlist.json");
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshMenu();
    }

    /**
     * Sets a track as ringtone (1), notification (2) or alarm (4) through SetRingtoneService.
     * Needs mounted external storage, a playlist, a valid row and a non-live item; each failure
     * shows its own toast.
     */
    private void setRingtoneOrSound(int track, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    // Live streams cannot be set; the toast names the requested sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need telephony; notification and alarm sounds do not.
                    if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist's audio folder and the sound
                    // type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still holds the
     * title.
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
     * Derives controlColor and tintColor and paints the player bar with them. -1 uses the contrast
     * color of the toolbar theme; without a resolvable theme, the previous controlColor stays.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                controlColor = ThemeUtils.contrastColor(ThemeUtils.getThemeColor(this, themeResId));
            }
        } else {
            controlColor = color;
        }
        // tintColor equals controlColor unless a theme resolves, in which case the theme color and
        // controlColor are blended.
        tintColor = controlColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // The theme is resolved again here because the first lookup happens only on the -1 branch.
        if (themeResId != 0) {
            tintColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, themeResId), controlColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant passed
     * as "which"; back or a tap outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called from task callbacks, possibly off the UI thread. The pending fields are cleared
     * immediately, and the dialog work is posted to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // pendingFd is only released from the field here; nothing in this method closes it.
        pendingTask = null;
        pendingFd = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Order matters: the progress dialog is removed, the fields are filled, the scroll is
            // reset to the top, and only then is dialog 2 shown, so onPrepareDialog sees the new
            // data.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackInfo(item.url);
                }
            });
        }
    }

    /**
     * False for a null URL and for the URL whose last fetch failed.
     */
    private boolean hasNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground reads every playlist and service through it.
         */
        Audio515976 host;

        /**
         * Walks the playlist, correcting each tracked item's cache record, and reports whether
         * anything changed so onPostExecute knows to redraw the rows.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = host.playlist;
            boolean changed = false;
            // Without a bound cache service nothing is checked, and the result is false.
            if (currentPlaylist != null && host.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isAutoCacheEnabled();
                boolean autoDownload = CacheSettings.isFetchQueuedEnabled();
                if (host.audioService != null) {
                    // The playback state of items is checked only when the service plays this
                    // playlist; otherwise the empty item matches no row as the current one.
                    boolean isCurrent = host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = host.playlist.size();
                    // The loop also stops early once the task is cancelled.
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem item = host.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.url;
                            boolean isPlayingItem = item.isSameTrack(currentItem);
                            if (host.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);
                                // A record marked downloaded loses the mark when caching is off or
                                // its file is gone.
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && host.hasCachedFile(cacheItem.fileName))) {
                                        host.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the mark gets the mark back if
                                    // caching is on and the file exists; otherwise the state is
                                    // reset to NONE.
                                    if (cachingEnabled && host.hasCachedFile(cacheItem.fileName)) {
                                        host.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded when fetching queued items is
                                // enabled, but only if they are cacheable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        host.audioCacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isPlayingItem)) {
                                    // A record still marked playing or streaming that is not the
                                    // current item is set to STOPPED.
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (isCurrent && isPlayingItem) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks above run, with no
                    // playback states.
                    int count = host.playlist.size();
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem item = host.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.url;
                            if (host.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && host.hasCachedFile(cacheItem.fileName))) {
                                        host.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && host.hasCachedFile(cacheItem.fileName)) {
                                        host.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The rows are redrawn only for a task that was not cancelled, that changed something,
            // and whose list still exists.
            if (!isCancelled() && changed && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Its onReceive has no body, so any broadcast delivered to it is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player bar from playback service broadcasts, but only while the service holds
     * this activity's playlist; everything else is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A service on another playlist must not change this bar.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.STATE");
                intent.getIntExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // value.
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing: shows the pause button early, clears the blink and zeroes the time
                // for the incoming track.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetBlinkState();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    // onStop clears the cached seek bar, so it is looked up again.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    resetBlinkState();
                    // A real title is blanked on stop, while the no_track text is left as it is.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updateFromService();
                    updatePlayPauseButtons(true);
                    resetBlinkState();
                    break;
                // Paused: the play button returns and the current time starts blinking until
                // resetBlinkState.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }
                // Every state change redraws the rows so their play marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED".equals(action)) {
                // Only a cached seek bar is moved; the time text is updated with it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev821064.app954568.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text is replaced by "" when the service
                // is stopped and a real title is shown.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED".equals(action)) {
                // TRACK_CHANGED needs nothing here; an ERROR message is shown in place of the
                // title.
                if ("com.mivorio.dev821064.app954568.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies playlist-manager results. Loaded or expanded playlists replace this one and are
     * synced with the service; "not loaded" triggers an expansion from resources; an expansion
     * error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev821064.app954568.Audio515976.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field changes: the service is updated only if it has
                // no playlist or already holds the same one as the old field.
                boolean updateService = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }
                // The loaded playlist takes the stored modes, not the ones saved in the file.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio515976_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is sent straight back to the manager for saving.
                    savePlaylist();
                    // Only the earlier decision lets the service switch to the new playlist.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateFromService();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev821064.app954568.Audio515976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev821064.app954568.Audio515976.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, minus the save, since expandPlaylist already asked the
                // manager to save after expanding; refresh progress is hidden in every case.
                boolean updateService = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio515976_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Hidden even when the expansion produced no playlist.
                hideRefreshMenu();
            } else if (!"com.mivorio.dev821064.app954568.Audio515976.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev821064.app954568.Audio515976.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; valueOf throws otherwise,
                // and only ERROR_EXPANDING changes the UI.
                String statusName = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshMenu();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts; its onReceive reads the
     * action but changes nothing.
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
}
