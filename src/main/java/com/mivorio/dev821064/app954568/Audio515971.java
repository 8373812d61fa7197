/*
 * Runs an audio playlist screen: a list of tracks built from resource arrays, and transport
 * controls (play, pause, previous, next, shuffle, repeat, seek bar) that drive a bound
 * AudioService, with a bound AudioCacheService for downloads. onCreate either builds the playlist
 * at once or asks Audio515971_PlaylistManager to load or expand it, and the result arrives later
 * through PlaylistManagerReceiver. onStart binds both services and registers three local
 * receivers, and onStop undoes each of these. Commands leave as startService intents whose actions
 * come from the service, and state returns as local broadcasts that update the title, seek bar,
 * buttons and rows. The row context menu leads to setting tones through a permission flow,
 * sharing, cache actions and a track info dialog filled by background tasks, while shuffle and
 * repeat modes persist in a named preferences file.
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

public class Audio515971 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter
        .ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Assigned in onCreate. playTrack, updateControls, onContextItemSelected and the receivers
     * call getAdapter() on it without a null check, so none of them may run before onCreate.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Feature switches for the row context menu. They are only read in this class, so each
     * initializer alone decides whether its entry appears. With share off, the share entry is
     * never added and its case in onContextItemSelected does nothing.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item, so R.id.share can only reach
     * onOptionsItemSelected while this is true.
     */
    private boolean shareMenuEnabled = false;
    /**
     * Last text passed to setTrackTitleText. It is saved across recreation. It is compared with
     * the no_track string to decide whether the service's now-playing text may replace it or
     * whether a stop should blank it.
     */
    private String statusText;
    /**
     * Held only while refreshNeeded is true, so the refresh spinner can be expanded or collapsed
     * after the menu exists. It is null before onCreateOptionsMenu runs.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner start is requested before the options menu exists. onCreateOptionsMenu
     * starts the spinner once the item is found.
     */
    private boolean refreshSpinnerPending;
    /**
     * True when the playlist comes from the manager, which keeps the refresh item in the menu. It
     * is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is open. The dialog's OK and cancel handlers clear it.
     * onCreate uses it to pick a max age of 0 instead of one day for the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * The list shown in the RecyclerView. When the service already holds a playlist that isSameAs
     * this one, onServiceConnected swaps this field to the service's object, so both sides then
     * point at one Playlist.
     */
    private Playlist playlist;
    /**
     * Result of Playlist.resourcesLoaded for the track arrays. It decides whether the playlist
     * goes through the manager's load, expand and save cycle or is built synchronously in
     * onCreate.
     */
    private boolean playlistExpandable;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Swatch color from onToolbarSwatchReady, painted as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getAppNameResId, and share text
     * uses it for the fallback app name.
     */
    int themeIndex = -1;
    /**
     * The pair holds a tone request across the permission prompts. The type is 1 for ringtone, 2
     * for notification and 3 for alarm, and it doubles as the permission request code. -1 in
     * either field means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The three receivers are registered with localBroadcastManager in onStart and unregistered
     * and nulled in onStop. The null checks there keep them from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Taken from the binder in serviceConnection. It is null until the bind completes and is set
     * back to null in onDestroy. While it is null, most transport actions do nothing.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Read from PodcastPreferences in onStart. Intents built here still put 0 as PLAYER_TYPE.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Holds the return value of bindService and is set again in onServiceConnected. onStop unbinds
     * only while it is true.
     */
    private boolean cacheServiceBound;

    /**
     * Keys in the activity's own preferences, written by savePlaybackState: the
     * Playlist.playerState name and the playlist's current index.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String PAUSED_TRACK = "currentTrack";
    /**
     * When set, refreshPlaylistView or onServiceConnected starts track 0 if the service is idle.
     * onCreate clears it.
     */
    private boolean resumePlaybackPending;

    /**
     * Preference key for the first fully visible row. refreshPlaylistView scrolls back to it.
     */
    private static final String LAST_INDEX = "listIndex";

    private Toast toast = null;
    /**
     * ARGB defaults, used until applyThemeColors runs. Accent paints the main buttons and the time
     * texts. Tint paints the shuffle and repeat icons in their off states.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * serviceBindPending is set as soon as bindService is called and before onServiceConnected
     * runs. This stops onStart and playTrack from binding twice, and it lets onStop unbind a
     * connection that is still being set up.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private CacheSession serviceHelper;
    /**
     * Cancelled and dropped in onStop so a cache reconciliation pass does not outlive the screen.
     */
    private CacheSyncTask cacheSyncTask;

    private static boolean defaultFlag = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker reachabilityHelper = new MivorioActivity.ParentChecker();

    /**
     * Keys in the named preferences file from getAppPreferences. They hold the enum names of the
     * repeat and shuffle modes.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * whichever of refreshPlaylistView or onServiceConnected sees both a playlist and the service
     * first.
     */
    private int autoPlayTrack = -1;

    /**
     * Phase flag for timeBlinker. It flips on each tick while the current time view exists.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Title and type reported to the analytics layer of MivorioActivity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio515971_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static boolean shouldRefreshControls() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheStatusEnabled() {
        return false;
    }

    private static String sendAnalyticsEvent() {
        // Lowercases the type name and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private static String formatTime(int position) {
        // Converts a seek bar or service position to display text with TimeFormatter. Positions
        // stay in the unit the service reports.
        return TimeFormatter.format(position);
    }

    /**
     * Maps a RingtoneManager type constant to its label for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass TYPE_ALARM, TYPE_RINGTONE or
     * TYPE_NOTIFICATION and never the 1, 2 or 3 request codes.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type == RingtoneManager.TYPE_ALARM) {
            resId = R.string.alarm_sound;
        }
        else if (type == RingtoneManager.TYPE_RINGTONE) {
            resId = R.string.ringtone;
        }
        else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            resId = R.string.notification_sound;
        }
        else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Runs checks in order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and telephony present for ringtones. Each failed check shows a toast and
     * returns. When all pass, the item, the playlist's audio folder and the type go to
     * SetRingtoneService, which does the work; the activity does not wait for it.
     */
    private void setAsRingtone(int index, int type) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        // isValidIndex runs before getItem, so an out-of-range index takes the same toast path as
        // a missing item.
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs a phone. Notification and alarm sounds still go through on
        // devices without telephony.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument. The
        // cancel listener covers back-press and outside taps, which press neither button.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request, then either acts at once when storage write permission is held or asks
     * for it. The type is the request code, so the answer in onRequestPermissionsResult tells
     * which tone to set. Example: an alarm is type 3 and request code 3, which leads to
     * setAsRingtone(pendingTrackIndex, TYPE_ALARM) once permission is granted.
     */
    private void requestWritePermissionAndSet(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and the
            // permission request is made only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface inter, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType still equals the type at this point,
                                        // so the request code matches the one used by the direct
                                        // request below.
                                        ActivityCompat.requestPermissions(Audio515971.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // A declined rationale drops the pending request so a
                                        // later onActivityResult cannot replay it.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // Returns with the pending fields still set. The dialog or the permission result
                // clears them later.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }
        // Permission is already held. The 1, 2 and 3 codes map to RingtoneManager types, and any
        // other value is ignored.
        switch (type) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request finished at once, so the pending state is cleared here rather than in
        // onRequestPermissionsResult.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public final void onPlaylistItemClick(int index) {
        // A negative index means no row, so the click is ignored.
        if (index < 0) return;
        playTrack(index);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onPlaylistItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (contextRingtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (contextNotificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarmEnabled) {
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Stores the item and shows the progress dialog. onPrepareDialog for that dialog then
        // starts the background fetch, and showTrackInfo later swaps in the info dialog.
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_ITEM_INFO_PROGRESS);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            case MENU_GROUP_RINGTONE:
                if (contextRingtoneEnabled) {
                    // Without the system write-settings grant, requestSettingsPermission sends the
                    // user to the settings screen first. onActivityResult then resumes through
                    // requestWritePermissionAndSet.
                    if (canWriteSettings()) {
                        requestWritePermissionAndSet(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
                return true;

            case MENU_GROUP_NOTIFICATION:
                if (contextNotificationEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionAndSet(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
                return true;

            case MENU_GROUP_ALARM:
                if (contextAlarmEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionAndSet(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
                return true;

            case MENU_GROUP_SHARE:
                if (contextShareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // buildNowPlayingText returns "" for an item with neither title nor
                            // url, so the share text falls back to the app name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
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
                return true;

            // Builds the play intent that AudioService should get once the file is cached, wraps
            // it in a PendingIntent and passes it to the cache download. The manager's load intent
            // travels with it as another PendingIntent. Only cacheable, non-live items qualify.
            case MENU_GROUP_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // PendingIntent matching ignores extras, so with flags 0 a reused request
                        // code could return an earlier play intent with a different track index. A
                        // fresh code from IdGenerator keeps each track's intent separate.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev821064.app954568.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio515971_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev821064.app954568.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio515971_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Gives up with a toast when getService returns null.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the same download is
                        // started by intent, with autoplay on and the pending play intent
                        // attached.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, true, autoPlayIntent);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        sendAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Same path as play but without autoplay, so the file is only cached.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // This cancel needs the bound cache service. There is no intent fallback here.
            case MENU_GROUP_RECLAIM_SPACE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;

            case MENU_GROUP_SELECT_TRACK:
            case MENU_GROUP_SELECT_TRACK_ALT:
                playTrack(index);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when this playlist isSameAs the service's and the row is its
            // current track. A menu on any other row does nothing.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    // resumePosition is zeroed and continuation turned off before the command, so
                    // the service does not resume where it left off.
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // For the playing row, the service seeks to 0 and the cached progress is zeroed. For
            // other rows only the cached progress is zeroed, which needs the cache service. The
            // rows redraw only when something changed.
            case MENU_GROUP_RESET_PLAY_COUNT:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached file for the row, directly when bound and otherwise with a DELETE
            // intent to the cache service.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Saves the request and asks to open the system screen that grants this package permission to
     * change settings. It launches with request code 50, which onActivityResult waits for.
     * Declining or cancelling clears the pending request.
     */
    private void requestSettingsPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data uri names this app's package, so the settings screen opens
                            // on this app's entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev821064.app954568"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * For Android API 23 and over, apps need special permission to modify system settings
     */
    private boolean canWriteSettings() {
        // Below API 23 the grant comes with installation, so true is returned without asking.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager is treated as a phone. Only PHONE_TYPE_NONE counts as no telephony,
     * which hides the ringtone entry and blocks TYPE_RINGTONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request codes 1, 2 and 3 are the tone types chosen in requestWritePermissionAndSet. The
     * track comes from pendingTrackIndex because the result carries only the code. The pending
     * fields are cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen launched by requestSettingsPermission. If the grant
        // now holds, the request re-enters requestWritePermissionAndSet, which still checks
        // storage permission. Without the grant, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestWritePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters. The controls stub must be inflated before the buttons are looked up. The
     * RecyclerView must exist before refreshPlaylistView. State is restored before the playlist
     * decision because showingTrackInfo and the restored trackInfoItem choose the load's max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio515971_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
        	// Inflates the controls layout into the stub. If inflation returns null, the stub is
        	// hidden.
        	stub.setLayoutResource(R.layout.music_controls);
        	stub.setInflatedId(View.NO_ID);
        	View stubbedView = stub.inflate();
        	if (stubbedView == null) stub.setVisibility(View.GONE);
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons flips
        // their visibility often. Prev, next, shuffle and repeat are only wired to onClick.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Track info fields, the status text and the spinner and expansion flags come back from
        // the bundle. A restored status text is shown right away, before any service connects.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastTrackInfoHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A fetch that was running when the activity was destroyed counts as restoring track
            // info, so the load below uses max age 0.
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshSpinnerPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Only a fresh start reads AutoPlayTrack. A recreation would otherwise start the same
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumePlaybackPending = false;
        // When the manager is idle, the screen decides. With loaded resources the playlist comes
        // from the manager by broadcast and the refresh action is shown. Otherwise the playlist is
        // built here from the four arrays with the stored modes and shown at once.
        if (!Audio515971_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio515971_track_types, R.array.Audio515971_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age is ONE_DAY normally and 0 when the track info dialog is open or being
                // restored.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? ONE_DAY : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.prefix = "Audio515971/playlist_954568_821064_515971";
                expander = expander.fromResources(this, R.array.Audio515971_track_files, R.array.Audio515971_track_titles,
                            R.array.Audio515971_track_descriptions, R.array.Audio515971_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is busy, so its broadcast will deliver the playlist. A fresh start only
            // recomputes the flags, and a running expansion shows the spinner.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio515971_track_types,
                        R.array.Audio515971_track_files);
            }
            if (Audio515971_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the accent from the toolbar theme. onToolbarSwatchReady
        // may call it again with a swatch color.
        applyThemeColors(-1);
    }

    /**
     * Example: title "Song", album "LP", artist "Band", no stream title gives "Song (LP, Band)".
     * Items with a link get " " and the path appended. Without a title the path alone is used. The
     * result is wrapped in the listening_to string unless it is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String songTitle = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                // Track title plus optional album, artist and shoutcast title if available
                songTitle = trackTitle;
                String album = audioItem.album;
                String artist = audioItem.artist;
                // The third value in the parentheses is read from the item's year field. With no
                // album, artist "Band" and year "1999" on title "Song", the text is "Song (Band,
                // 1999)".
                String shoutcastTitle = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcastTitle = shoutcastTitle != null && shoutcastTitle.length() > 0;
                if (hasAlbum || hasArtist || hasShoutcastTitle) {
                    songTitle += " (";
                    if (hasAlbum) {
                        songTitle += album;
                        if (hasArtist) songTitle += ", " + artist;
                        if (hasShoutcastTitle) songTitle += ", " + shoutcastTitle;
                    }
                    else if (hasArtist) {
                        songTitle += artist;
                        if (hasShoutcastTitle) songTitle += ", " + shoutcastTitle;
                    }
                    else if (hasShoutcastTitle) {
                        songTitle += shoutcastTitle;
                    }
                    songTitle += ")";
                }
                // Only the titled branch appends a web url. An untitled item already uses its url
                // as the whole text.
                if (audioItem.hasWebUrl()) {
                    if (songTitle.length() > 0) songTitle += " ";
                    songTitle += audioItem.url;
                }
            }
            else {
                // A null or empty path leaves the text empty, so an empty string is returned.
                String fileName = audioItem.url;
                if (fileName != null && fileName.length() > 0) songTitle = audioItem.url;
            }
        }
        return songTitle.length() > 0 ? getString(R.string.listening_to, songTitle) : "";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration-change instance is being retained. onPause resets it to
        // false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ITEM_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            case DIALOG_ITEM_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running fetch and closes the
                        // asset descriptor it may hold. It clears the item so a save does not
                        // restore the fetch, then removes the dialog so the next show builds a
                        // fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            if (trackInfoFd != null) {
                                try {
                                    trackInfoFd.close();
                                } catch (IOException ie) {
                                    // already closed
                                }
                                trackInfoFd = null;
                            }
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_ITEM_INFO_PROGRESS);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ITEM_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null){
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position of the dialog
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out its
                            // content. Scrolling earlier would be clamped to an empty view.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_ITEM_INFO_PROGRESS) {
            // Choosing the fetch: non-live items read tags from an asset descriptor or a stream
            // url. Live items fetch metadata only for a url not yet recorded as failed. Everything
            // else shows empty info at once.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (!audioItem.type.isLiveStream()) {
                    trackInfoItem = audioItem;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(TrackInfo2 info) {
                            showTrackInfo(audioItem, info);
                        }

                        @Override
                        public void onTrackInfoFailed() {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    };
                    // audioItem could refer to an asset or a local or online file
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = audioItem.url;
                            String folderName = playlist != null ? playlist.audioFolder : null;
                            if (folderName != null && !"".equals(folderName)) fileName = folderName + "/" + fileName;
                            // The descriptor is kept in a field so that cancelling the progress
                            // dialog can close it.
                            trackInfoFd = getAssets().openFd(fileName);
                            assetInfoTask.execute(new AssetFileDescriptor[] { trackInfoFd });
                        } catch (IOException ie) {
                            ie.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { audioItem.url });
                    }
                }
                else if (isNewTrackInfoHtml(audioItem.url)) {
                    trackInfoItem = audioItem;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(TrackInfo2 info) {
                            showTrackInfo(audioItem, info);
                        }

                        @Override
                        public void onTrackInfoFailed() {
                            // Recording the failed url makes isNewTrackInfoHtml false for it, so
                            // reopening info for the same live stream skips the fetch and shows
                            // empty info.
                            lastTrackInfoHtml = audioItem.url;
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    };
                    TrackInfoFetchTask metadataFetchTask = new TrackInfoFetchTask(callback);
                    trackInfoTask = metadataFetchTask;
                    metadataFetchTask.execute(new String[] { audioItem.url });
                }
                else {
                    showTrackInfo(audioItem, TrackInfo2.empty());
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_ITEM_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    private boolean isNewTrackInfoHtml(String html) {
        // True only for a non-null url different from the last live-stream url whose fetch failed.
        return html != null && !html.equals(lastTrackInfoHtml);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem modeItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int submenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: submenuItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: submenuItemId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem modeItem = submenu.findItem(submenuItemId);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                startRefreshSpinner();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean done = false;

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;

            case R.id.refresh:
                // Saves the scroll position and player state before asking the manager to rebuild
                // the playlist.
                savePlaybackState();
                expandPlaylist();
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                done = true;
                break;

            // The shuffle cases set done, so the item is not offered to the superclass.
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                done = true;
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                done = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;

            case R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text when a track is prepared, skipping the
                // no_track placeholder, and appends the current item's web url. Without a prepared
                // service the playlist's current item is described. An empty result falls back to
                // the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 &&
                            !songTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUrl()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                done = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                done = true;
                break;

            default:
                break;
        }
        if (done) return true;
        if (super.onOptionsItemSelected(item)) return true;
        return false;
    }

    private int lastRotation = -1;
    private boolean retainingInstance;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        outState.putString(LAST_BAD7_HTML, lastTrackInfoHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinnerPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        Intent intent = null;
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) trackIndex = playlist.getCurrentIndex();
                intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                startService(intent);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, saving the mode and toasting
            // the new state.
            switch (repeatMode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio515971_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(ONE_DAY);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and player state on every pause so refreshPlaylistView can
        // restore them.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio515971_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending is unbound too, because bindService has already been called for it.
        if (serviceBound || serviceBindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        stopTimeBlink();

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancels any track info fetch so its callback cannot post dialogs to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev821064.app954568.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside, so the cache actions of the row menu reach it.
        if (!cacheServiceBound) {
            // bindService reports whether the bind was started, and that result becomes the flag
            // onStop checks.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class),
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev821064.app954568.Audio515971.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515971.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515971.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    protected void onToolbarSwatchReady(int vi, int color) {
        if (vi != -1) {
            toolbarColor = vi;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(color);
    }

    /**
     * With -1, the accent is the contrast color of the toolbar theme. Otherwise it is the color
     * passed in. The tint blends the toolbar theme color with the accent. Transport buttons and
     * time texts use the accent, and shuffle and repeat use the tint.
     */
    private void applyThemeColors(int themeBuilderColor) {
        if (themeBuilderColor == -1) {
            int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                accentColor = ThemeUtils.contrastColor(ThemeUtils.getThemeColor(this, attrId));
            }
        }
        else {
            accentColor = themeBuilderColor;
        }

        tintColor = accentColor;
        int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            tintColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, attrId), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(accentColor);
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) currentView.setTextColor(accentColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) totalView.setTextColor(accentColor);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing this playlist. Playback of another playlist
        // still shows play, and exactly one of the two buttons is visible.
        boolean showPause = isPlaying && isPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resyncs the controls from the service. For this playlist it enables the seek bar, sets max,
     * position and both times, and refreshes the title if none is set. For any other case it
     * disables and zeroes everything, shows no_track and redraws the rows. Position polling starts
     * only while playing.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when no title view is cached, no
                    // status is set, or the status is the no_track placeholder. An error message
                    // or a blanked stop text is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    // A position or duration of -1 means the service has none yet, and 0:00 is
                    // shown.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Drags seek the service only while this
                // playlist plays, but the time text follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The view setters look their view up lazily. onStop clears trackTitleView and playTrack
     * clears it as well, so the next call finds it again.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTrackTitleText(String text) {
        // statusText is stored even when the view is missing, so the text survives recreation.
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private void stopTimeBlink() {
        // Stopping also forces the time text visible, so a blink that ends in its hidden phase
        // leaves no blank time. It does nothing until currentTimeView has been found.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds a playlist that isSameAs this one. The receivers and
        // controls use it as the gate for reacting to service state.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean cacheFileExists(String fileName) {
        // True only for a bound cache service and a non-empty name whose cache path exists on
        // disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Moves the playlist cursor, then reads the item from the adapter. It needs both an adapter
     * and a service. It starts the service with the play action and index. If the service was
     * never bound it binds with the same intent and leaves updateControls to onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the title view lets updateControls treat the title as unset and show the new
            // track's text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Fills in the track info dialog fields from the item and optional stream metadata.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 info) {
        String statusLines;
        // TrackInfo2.empty() and null both mean no stream metadata. Only the item's own title and
        // description are shown then.
        if (info != null && info != TrackInfo2.empty()) {
            String crLf = System.getProperty("line.separator");
            // A song title from the metadata goes under the item title after a blank line. Item
            // "Radio" with song "Tune" gives "Radio", an empty line, then "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + crLf + crLf + info.getSongTitle() : audioItem.title;
            // Online state, listener counts and bitrate become separate lines of the status text.
            statusLines = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + crLf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + crLf + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + crLf + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + crLf + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            statusLines = "";
        }
        // The status lines go into the trackInfoShoutcast section. Artist, album and year are
        // always cleared, and the description comes from the item.
        trackInfoShoutcast = statusLines;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the fetch state at once so a cancel finds nothing to stop. The dialog swap is posted
     * to the handler because task callbacks and onPrepareDialog cannot replace dialogs in place.
     * The scroll offset resets so each new info dialog opens at the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoFd = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ITEM_INFO_PROGRESS);
                    fillTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ITEM_INFO);
                    isNewTrackInfoHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Gives the service a newly loaded playlist without losing its current track. It returns
     * without touching the service when the service's playlist neither isEqualTo the old one nor
     * isSameAs the new one. Otherwise it finds the service's track in the new list and copies the
     * playback state across.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refreshState();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if its item matches the service's
                    // current item. Otherwise the item is looked up in the new list, first by item
                    // and then by url. For example, a track playing at index 4 that sits at index
                    // 2 in the new list gives setCurrentIndex(2).
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(audioItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfUrl(audioItem.url);
                            }
                        }
                        else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // cursor as it was.
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Track info dialog contents, filled by fillTrackInfo, saved in onSaveInstanceState and
     * restored in onCreate. onPrepareDialog reads them to fill the dialog.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched, together with its task and any open asset descriptor.
     * Cancelling, finishing or failing the fetch clears all three.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    AssetFileDescriptor trackInfoFd;
    /**
     * Url of the last live-stream metadata fetch that failed. It is volatile because a task
     * callback writes it.
     */
    volatile String lastTrackInfoHtml;
    private View trackInfoView;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker, passing "material", whether the parent screen can be reached.
        return reachabilityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The manager takes the playlist through its static setCurrentPlaylist, and the intent carries
     * only the file name. The outcome comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515971.PlaylistManager.action.SAVE", null, this,
                Audio515971_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio515971_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with what the
     * service is playing. The activity field must be set before execute. It returns whether any
     * record changed, and onPostExecute then redraws the rows. The loop checks isCancelled between
     * items so onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio515971 activity;

        @Override
        protected final Object doInBackground(Object[] param) {
            boolean didSync = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageReady = CacheSettings.isAutoCacheEnabled();
                boolean autoDownload = CacheSettings.isFetchQueuedEnabled();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Without playback of this playlist, currentItem is AudioItem.empty(), so no
                    // item matches it and no live status is written.
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    didSync = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;

                        String fileName = audioItem.url;
                        boolean playing = audioItem.isSameTrack(currentItem);
                        if (activity.audioCacheService.isTracked(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                            // A record marked downloaded loses the mark when auto-caching is off
                            // or its file is gone.
                            if (cacheItem.downloaded) {
                                if (!(storageReady && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(fileName, false);
                                    didSync = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(fileName, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                didSync = true;
                            }
                            CacheItem.CacheState localState = cacheItem.state;
                            // Queued items download only when fetching queued items is enabled and
                            // the item is cacheable and not live.
                            if (autoDownload && localState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.url);
                                }
                            }
                            else if ((localState == CacheItem.CacheState.PLAYING
                                    || localState == CacheItem.CacheState.STREAMING)
                                    && (!playlistPlaying || !playing)) {
                                activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                didSync = true;
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (playlistPlaying && playing) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                }
                                didSync = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                didSync = true;
                            }
                        }
                    }
                }
                else {
                    // With no audio service, only the downloaded-file reconciliation runs. Items
                    // that need no change skip the changed flag through continue.
                    int itemCount = activity.playlist.size();
                    didSync = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String fileName = audioItem.url;
                        if (activity.audioCacheService.isTracked(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                            if (cacheItem.downloaded) {
                                if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(fileName, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(fileName, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                }
                            }
                            didSync = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(didSync);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object param) {
            Boolean didSync = (Boolean) param;

            if (!isCancelled() && didSync && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. The STATE extra is parsed
     * with valueOf, so a missing or unknown state name throws. Each state change redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.STATE");
                intent.getIntExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and restarts the time at
                    // 0:00 before any position arrives.
                    case Preparing:
                        if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stop blanks a real title but keeps the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        shouldRefreshControls();
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused keeps the position on screen but blinks the time text to show it is
                    // held.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;

                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the seek bar and time text only when a seek bar has been
            // found.
            if ("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev821064.app954568.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                    return;
                }
                isLoggingEnabled();
                return;
            }
            if ("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. While stopped with a real title
                // already showing, the new text is blanked instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitleText(nowPlaying);
                return;
            }
            // Only ERROR broadcasts reach this branch. A message present in the extra replaces the
            // title.
            if (!"com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev821064.app954568.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheStatusEnabled();
        }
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
     * Broadcast receiver to handle messages from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED adopt the manager's playlist, reapply the stored modes, sync the
         * service and redraw. LOADED also saves the list and refreshes the controls, while
         * EXPANDED stops the spinner. NOT_LOADED starts an expansion, and an ERROR whose status is
         * ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev821064.app954568.Audio515971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playIfNeeded = true;
                // && binds tighter than ||, so playIfNeeded is false when there is no service, or
                // when the service holds a playlist that is not the same as the current one. It is
                // checked before the field is replaced, against the old playlist.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    playIfNeeded = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio515971_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // A loaded file may carry other modes, so the modes stored in preferences win.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The merged playlist is saved straight back so the file keeps the modes and
                    // index just applied.
                    savePlaylist();
                    if (playIfNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    shouldRefreshControls();
                    updateControls();
                    isLoggingEnabled();
                    // Playback paused on this playlist resumes the blink that onStop stopped.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isCacheStatusEnabled();
                }
                return;
            }
            if ("com.mivorio.dev821064.app954568.Audio515971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev821064.app954568.Audio515971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playIfNeeded = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    playIfNeeded = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio515971_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (playIfNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    isCacheStatusEnabled();
                }
                stopRefreshSpinner();
                return;
            }
            if (!"com.mivorio.dev821064.app954568.Audio515971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev821064.app954568.Audio515971.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws on an unknown status name. ERROR_SAVING and ERROR_LOADING
                    // fall out of the switch with no change on screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(s);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Saves the first fully visible row (-1, when no row is fully visible, becomes 0). With a
     * playlist it also saves the player state name and the current index. commit writes
     * synchronously, so the values are on disk before the pause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LAST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PAUSED_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the adapter once and later only swaps its playlist, then scrolls to the saved row.
     * With both a playlist and a service it starts the autoplay track, or track 0 when a resume is
     * pending, but only if the service is stopped or paused on a different playlist. Playback of
     * this playlist is never restarted.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio515971));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(LAST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The autoplay index is used up even when playback was not started, so a later
                // refresh does not play it.
                autoPlayTrack = -1;
            }
            else {
                // Without a pending resume it returns early, leaving the flag unchanged.
                if (!resumePlaybackPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            resumePlaybackPending = false;
        }
    }

    private SharedPreferences getAppPreferences() {
        // A named file, unlike getPreferences, so the stored shuffle and repeat modes survive
        // across instances of this screen.
        return getSharedPreferences("com.mivorio.dev821064.app954568.AudioActivity", Context.MODE_PRIVATE);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            // SEQUENTIAL sets the plain shuffle icon in the tint color. SHUFFLE keeps the current
            // drawable and paints it in the accent.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            // ONE_TRACK switches to the single-repeat icon. Active modes use the accent and OFF
            // uses the tint. For ALL_TRACKS the colorPrimary filter is replaced by the SRC_IN
            // accent filter set after the switch.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the screen's playlist and the service's. The service list is
     * shuffled separately only when it does not share its order with the screen's, so a shared
     * order is shuffled once. The mode is stored, and a toast shows only for a non-empty message.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesOrderWith(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, updates the icon and stores the mode. Menu
     * calls pass null and so show no toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored mode name wins, and an empty store yields SEQUENTIAL. valueOf throws if the
     * stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
        	if (playlist != null) {
                return playlist.shuffleMode;
            }
        	if (audioService != null) {
        		return audioService.getShuffleMode();
        	}
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same scheme as getShuffleMode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAppPreferences();
        Playlist.RepeatMode mode = null;
        if (preferences != null) {
        	mode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
        	if (playlist != null) {
                return playlist.repeatMode;
            }
        	if (audioService != null) {
        		return audioService.getRepeatMode();
        	}
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Seeds the manager with a playlist built from the prefix, stored modes and owner class. It
     * then passes the four array resource ids and asks for a save after expanding. The result
     * arrives as PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515971.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio515971_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.prefix = "Audio515971/playlist_954568_821064_515971";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio515971_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio515971_track_files);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio515971_track_titles);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio515971_track_descriptions);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio515971_track_types);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The manager loads the saved file if it is within maxAgeMillis and broadcasts
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515971.PlaylistManager.action.LOAD", null,
                this, Audio515971_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view as a spinner. Before the menu exists it only records
     * the request, and onCreateOptionsMenu acts on it.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            // The menu item is not ready yet, so start once the options menu is created
            pending = true;
        }
        refreshSpinnerPending = pending;
    }

    private void stopRefreshSpinner() {
        // Collapsing needs the menu item, but the pending flag is cleared in every case so
        // onCreateOptionsMenu does not restart the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerPending = false;
    }

    /**
     * The playlist file is read and written by the manager. The two cache files are selected and
     * merged by the cache connection.
     */
    private static final String PLAYLIST_FILENAME = "Audio515971_playlist.json";
    private static final String FEED_CACHE_FILENAME = "audio_cache.dat";
    private static final String ITEM_CACHE_FILENAME = "Audio515971_cache.dat";

    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Context menu group ids. The item id carries the row index, so the group alone picks the
     * action. Ringtone, notification and alarm equal the tone type codes 1, 2 and 3.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_RECLAIM_SPACE = 13;
    private static final int MENU_GROUP_SELECT_TRACK = 14;
    private static final int MENU_GROUP_SELECT_TRACK_ALT = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_PLAY_COUNT = 18;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 19;

    private static final String STATUS_TEXT = "StatusText";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Ids for showDialog and removeDialog. The progress dialog is replaced by the info dialog when
     * a fetch ends.
     */
    private static final int DIALOG_ITEM_INFO = 2;
    private static final int DIALOG_ITEM_INFO_PROGRESS = 3;

    /**
     * Created with the activity, so posted runnables run on its thread, the one that may touch
     * dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the max age for reloading the saved playlist.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Each tick toggles the current time text between visible and invisible. stopTimeBlink leaves
     * it visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Adopts the service's playlist object when it isSameAs this one, so both share one instance.
     * A service with an empty or missing playlist receives this one. A different non-empty
     * playlist is left alone. It then runs any pending autoplay or resume and refreshes the mode
     * icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;
            updateControls();
            isLoggingEnabled();

            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(isCacheStatusEnabled());
                        isCacheStatusEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(isCacheStatusEnabled());
                }
                isCacheStatusEnabled();

                // Autoplay takes priority and also cancels a pending resume. Each flag is consumed
                // here so refreshPlaylistView does not act on it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePlaybackPending = false;
                }
                else if (resumePlaybackPending) {
                    playTrack(0);
                    resumePlaybackPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.reference.get();
            cacheServiceBound = true;
            // After the bind, the service is pointed at the feed cache file and the per-screen
            // item cache is merged into it.
            audioCacheService.selectFile(FEED_CACHE_FILENAME);
            audioCacheService.mergeCache(ITEM_CACHE_FILENAME);
            isCacheStatusEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            serviceHelper = null;
            isCacheStatusEnabled();
        }
    };

    /**
     * Moves the seek bar to the service position once a second while playing. It stops
     * rescheduling itself when playback stops, and updateControls starts it again. A position of
     * -1 shows 0:00.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

}
