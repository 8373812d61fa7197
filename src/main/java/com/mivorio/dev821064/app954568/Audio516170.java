/*
 * Drives a playlist screen for audio tracks: it builds or loads the playlist through
 * Audio516170_PlaylistManager, shows it in a RecyclerView, and hands playback to a bound
 * AudioService while a bound AudioCacheService tracks downloads. Play state, position and
 * now-playing text come back as local broadcasts that AudioServiceReceiver turns into control
 * updates, and PlaylistManagerReceiver swaps in each loaded or expanded playlist. The playlist
 * field and audioService are shared by many methods, and isPlayingCurrentPlaylist decides whether
 * the service's state belongs to this screen. onStart binds both services and registers the
 * receivers; onStop saves, unbinds and unregisters. Shuffle and repeat choices persist in shared
 * preferences, and row menus set sounds after a two-step permission flow, download, share or show
 * track details.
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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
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

import com.mivorio.dev821064.app954568.AudioService.PlaybackState;
import com.mivorio.dev821064.app954568.CacheItem.CacheState;
import com.mivorio.dev821064.app954568.Playlist.PlaylistSource;
import com.mivorio.dev821064.app954568.Playlist.RepeatMode;
import com.mivorio.dev821064.app954568.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons and as the PlaylistAdapter's row-click and
 * context-menu listener, so taps on rows and on controls all come back into methods of this
 * activity.
 */
public class Audio516170 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The three receiver fields are created and registered in onStart, then unregistered and set
     * back to null in onStop; a null value means the receiver is not registered, which is what
     * onStart tests before registering again.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set from the binder in playerConnection and cleared only in onDestroy; many methods test it
     * for null because it stays null until the first bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBound marks a finished connection; serviceBinding is set before each bindService call
     * so onStart does not bind twice while a connection is still pending, and onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    /**
     * Filled in by cacheConnection; cacheServiceBound is set from the bindService result in
     * onStart and again on connection, and the context-menu cache actions fall back to sending
     * intents when audioCacheService is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * -1 means not yet set; onCreate replaces it, and the value is later passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int defaultColor = -1;

    private CacheSession pendingDialogTask;

    /**
     * pendingRequestCode holds the sound type code (1 ringtone, 2 notification, 3 alarm) and
     * pendingPermissionCode the playlist row, carried across the settings screen and the
     * permission dialog; both are -1 when no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Last text given to setTrackTitle; it is kept even when the view lookup fails, saved in the
     * instance state, and compared with the no_track string to decide whether a real title is
     * currently shown.
     */
    private String statusText;

    /**
     * toolbarColor is the dark swatch color for the controls bar; primaryColor and accentColor
     * keep their initial value until applyToolbarTheme assigns them, and the indicator methods
     * read them for their tints.
     */
    private int toolbarColor;
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * These switches gate the ringtone, notification, alarm and share entries of the row context
     * menu and the share action of the options menu; this class does not assign them anywhere
     * else.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility phase for titleBlinker: each tick shows the current-time view when true, hides it
     * when false, then flips the flag.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created when the activity is constructed on the main thread, so posted runnables run there;
     * the track-info callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * recyclerView is looked up in onCreate and is dereferenced without a null check in playTrack
     * and in the receivers, so those paths rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * autoPlayPending asks for the first track to start once both the playlist and the service are
     * ready; onCreate resets it to false, and it is cleared whenever a pending start is acted on.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resources describe an expandable playlist; it selects loading and
     * expanding through the playlist manager instead of building the playlist directly, and it
     * survives recreation through the instance state.
     */
    private boolean playlistExpandable;

    /**
     * Row to start automatically, read from the AutoPlayTrack intent extra on a fresh start; -1
     * means none, and it goes back to -1 once onServiceConnected or refreshList consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * The playlist shown by the adapter; when it matches the service's playlist,
     * onServiceConnected replaces it with the service's instance so both sides work on one object.
     */
    private Playlist playlist;

    /**
     * lastRotation records the display rotation in onCreate; retainedInstance is true from
     * onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private int lastRotation = -1;
    private boolean retainedInstance;

    /**
     * Static, so all instances of this activity share one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean sEnabled = true;

    /**
     * The view references below are found lazily on first use; onStop drops trackTitleView and
     * seekBar so they are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * refreshMenuItem exists only after onCreateOptionsMenu; refreshSpinning remembers a spinner
     * request that arrived before the item existed, and refreshAction says whether the refresh
     * item is kept in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean refreshAction;

    private SeekBar seekBar;

    /**
     * Each tick flips timeCurrentView between visible and invisible, which makes the paused time
     * blink; resetTitleBlink stops it and forces the view visible again. Ticks do nothing until
     * timeCurrentView has been looked up.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Carries the current track of the service playlist over to the new
     * playlist and hands the new playlist to the service.
     *
     * @param newPlaylist New playlist to use in future
     */
    void mergePlaylist(Playlist newPlaylist) {
        // Without a bound service there is nothing to merge, and a null playlist is never handed
        // to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refreshState();
                // When the service already holds the activity's current playlist, the index
                // transfer is skipped and only the playback state is copied; the check compares
                // against the field playlist, not against newPlaylist.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service playing an unrelated playlist is left alone: the method returns
                    // before setPlaylist, so playback of that playlist is not replaced.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is used only if the item at it matches the
                    // service's current item; otherwise the current item is searched in the new
                    // playlist, first as an item and then by URL. Example: the service index is 3
                    // but its current item, url a.mp3, sits at index 5 of the new list, so index
                    // becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            // No current item means no track to carry over; -1 fails isValidIndex
                            // below, so the new playlist keeps its own index.
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the rows of the new playlist show whether the service is
                // playing, paused or stopped.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or when the index transfer ran; from here
            // the service works on newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Returns "audio_event": the lower-cased word followed by the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for user messages; any other value throws
     * IllegalArgumentException, so callers pass only the three types used by setRingtone.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }
    /**
     * Sets the mode on both the activity and the service playlists, refreshes the indicator,
     * persists the choice under PLAYLIST_MODE for getPlaylistMode, and shows the message if one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders at once; switching back to SEQUENTIAL only changes
                // the mode field and leaves the current order.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled separately only when there is no activity playlist
            // or the two do not share their order, so a shared order is not shuffled a second time
            // after the activity playlist was shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.sharesOrderWith(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit returns after the write, so getPlaylistMode reads the new mode on its
                // next call.
                editor.commit();
            }
        }

        // Menu callers pass null, so only the shuffle button produces a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Empty or null messages are ignored; the Toast is created once and then retargeted with
     * setText for each message.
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
     * Updates the service first, then the activity playlist, the indicator and the stored
     * REPEAT_MODE; unlike shuffle, the service is told through setRepeatMode instead of a playlist
     * field being written.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastMessage) {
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Playing is shown only when the service is playing this activity's playlist; afterwards
     * exactly one of play and pause is visible, and a missing button is looked up again on each
     * call until found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the instance
     * state and later comparisons.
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
     * Lazy lookup as in setTrackTitle; a layout without this view turns the call into a no-op.
     */
    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the total-time label.
     */
    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView  = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * If no color is given (-1), the color is taken from the toolbar theme.
     *
     * @param defaultColor Default app color.
     */
    private void applyToolbarTheme(int defaultColor) {
        // With -1 the primary color is the contrast of the toolbar theme color; if the theme
        // attribute does not resolve, primaryColor keeps its previous value.
        if (defaultColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int style = ThemeUtils.getThemeColor(this, toolbarTheme);
                primaryColor = ThemeUtils.contrastColor(style);
            }
        } else {
            primaryColor = defaultColor;
        }
        // accentColor starts as the primary color and is replaced by a blend of the theme color
        // and primaryColor when the theme resolves.
        accentColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int style = ThemeUtils.getThemeColor(this, toolbarTheme);
            accentColor = ThemeUtils.blendColors(style, primaryColor);
        }

        // Transport controls and time labels get primaryColor and the shuffle and repeat
        // indicators get accentColor here, though updateShuffleIndicator and updateRepeatIndicator
        // retint those two per mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    private void requestWriteSettingsPermission(final int type,
                                                final int position) {
        // Remembers the request, then asks the user before opening the system write-settings
        // screen; onActivityResult continues with request code 50, while Cancel or dismissing the
        // dialog clears the pending values.
        pendingRequestCode = type;
        pendingPermissionCode = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings screen for this app
                            // directly instead of the general list.
                            intent.setData(Uri.parse("package:com.mivorio.dev821064.app954568"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        case DialogInterface.BUTTON_NEUTRAL:
                        default:
                            pendingRequestCode = -1;
                            pendingPermissionCode = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPermissionCode = -1;
                }
            });
    }

    private boolean canWriteSettings() {
        boolean canManageWriteSettings;
        // Before API 23 there is no runtime write-settings permission to check, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canManageWriteSettings = Settings.System.canWrite(this);
        } else {
            canManageWriteSettings = true;
        }

        return canManageWriteSettings;
    }

    private void requestRingtonePermission(final int type,
                                           final int position) {
        // Second permission step, for external storage. Without the permission the method asks
        // (with a rationale dialog when Android suggests one) and returns, leaving the pending
        // values for onRequestPermissionsResult; with it, the sound is set at once and the pending
        // values are cleared.
        pendingRequestCode = type;
        pendingPermissionCode = position;

        int hasExternalStorage = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasExternalStorage != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending type, which
                                    // onRequestPermissionsResult maps back to a sound type.
                                    ActivityCompat.requestPermissions(
                                            Audio516170.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                case DialogInterface.BUTTON_NEUTRAL:
                                default:
                                    pendingRequestCode = -1;
                                    pendingPermissionCode = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPermissionCode = -1;
                        }
                    });
                return;
            } else {
                // Asks directly; the type doubles as request code and matches cases 1 to 3 in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
                return;
            }
        }

        // Type codes 1, 2 and 3 stand for ringtone, notification and alarm, the same codes as the
        // context-menu groups; any other value sets nothing.
        switch (type) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    private void setRingtone(int position,
                             int ringtoneType) {
        // Only the mounted state counts as usable storage; read-only or removed media are refused
        // with a toast naming the sound type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = null;
            // An invalid row leaves audioItem null and ends in the could-not-get-item message,
            // while a missing playlist ends the method after its own message.
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (audioItem.type.isLiveStream()) {
                Toast.makeText(this,
                               getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                               Toast.LENGTH_LONG).show();
            } else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                // Ringtones are refused only on devices without phone hardware; notification and
                // alarm sounds are still allowed there.
                Toast.makeText(this,
                               R.string.unable_to_set_ringtone_on_wifi,
                               Toast.LENGTH_LONG).show();
            } else {
                // The item, the playlist's audio folder and the type travel as extras; playlist is
                // non-null on this path, and the outcome comes back as broadcasts to
                // SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles OK and Cancel and tells them apart by the button code; back or
        // touching outside triggers the cancel listener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker shared by all instances, with a fixed key.
        return parentChecker.isReachable(this, "material");
    }

    private boolean hasCellularPhone() {
        // When the telephony service is unavailable the device is treated as having a phone, so
        // ringtone options stay enabled.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // Only request code 50 from the write-settings screen is handled; the decision re-checks
        // canWriteSettings instead of reading resultCode, and on success continues with the
        // storage-permission step using the remembered type and row.
        if (requestCode == 50) {
            boolean canManageWriteSettings = canWriteSettings();

            // if allowed then continue with requested action,
            // otherwise forget about any pending request
            if (canManageWriteSettings) {
                if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingPermissionCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * See if player service is currently playing the playlist
     * loaded by the activity.
     * @return True if player service is currently playing the same
     *         file set as the current activity.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Uses isSameAs rather than identity, so a reloaded copy of the same playlist still counts
        // as the one being played.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Binding callbacks for AudioService. On connection the service reference is taken from the
     * binder, the controls are refreshed, and the two playlists are reconciled before any pending
     * autoplay starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;
            updatePlayerUi();
            //
            // Start the title bar of currently playing track blinking
            // if the player is paused and playing the right
            // playlist.
            //
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one adopts the activity's playlist
                // without continuing playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist in service yet, so use the activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                } else {
                    // If both describe the same playlist, the activity switches to the service's
                    // instance and points the adapter at it, so the current index and row states
                    // follow playback; a different playlist in the service is left running.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit row wins over the generic pending flag, and both are consumed so a
                // later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are drawn from the stored preferences, not from the modes carried by
            // the service playlist.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service callbacks. On connection it selects the shared cache file and then merges the
     * activity's own cache file into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.reference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio516170_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingDialogTask = null;
        }
    };

    /**
     * Handles the playlist manager's broadcasts: loaded and expanded playlists replace the
     * activity's playlist, a missing saved playlist triggers expansion from resources, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev821064.app954568.Audio516170.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because afterwards the
                // comparison would be made against the new playlist; a service with no playlist
                // also counts as reusable.
                boolean servicePlayerReused = (audioService != null &&  (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The modes come from preferences and are forced onto the loaded playlist, so the
                // user's last choice wins over what the file stored.
                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio516170_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // mergePlaylist runs before savePlaylist, so the saved copy includes the
                    // current index carried over from the service.
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // When reusable, the service receives the new instance even if mergePlaylist
                    // returned early.
                    if (servicePlayerReused) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();
                    //
                    // Start the title bar of currently playing track blinking
                    // if the player is paused and playing the right
                    // playlist.
                    //
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev821064.app954568.Audio516170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is expanded from the track resources;
                // a PLAYLIST_EXPANDED or ERROR broadcast follows.
                expandPlaylist();
            } else if ("com.mivorio.dev821064.app954568.Audio516170.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case except that savePlaylist is not called, since
                // expandPlaylist already asks the manager to save after expanding; the spinner is
                // hidden whether or not a playlist was delivered.
                boolean servicePlayerReused = (audioService != null &&  (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio516170_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (servicePlayerReused) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.mivorio.dev821064.app954568.Audio516170.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev821064.app954568.Audio516170.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is converted with valueOf; only ERROR_EXPANDING has an effect,
                // ending the spinner that expandPlaylist started.
                String statusName = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved JSON playlist; maxAgeMillis goes in as the age-limit
        // extra, onCreate passes a day or 0, and the answer comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516170.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio516170_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME",
                        "Audio516170_playlist.json");
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516170.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio516170_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME",
                        "Audio516170_playlist.json");
        // The playlist is handed over through the manager's static setCurrentPlaylist before the
        // SAVE intent is sent, not as an intent extra.
        Audio516170_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaylistState() {
        // Stores the scroll row and playback state in the activity's private preferences, a
        // separate file from getPrefs; refreshList later scrolls back to listIndex. With no row
        // fully visible the row is stored as 0.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    // playerState and currentTrack are written only when a playlist exists;
                    // listIndex is written in any case.
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void expandPlaylist() {
        // Starts an expansion: a fresh playlist configured with the prefix, source, current modes
        // and owner class becomes the manager's current playlist, and the intent carries the four
        // resource array ids used to fill it.
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516170.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio516170_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.prefix = "Audio516170" + "/" + "playlist_954568_821064_516170";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio516170_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio516170_track_files);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio516170_track_titles);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio516170_track_descriptions);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio516170_track_types);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME",
                        "Audio516170_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager save the result, and the spinner runs until
        // PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);
        showRefreshSpinner();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Chooses icon and tint per mode: OFF and unknown modes use the plain repeat icon with
     * accentColor, ONE_TRACK the repeat-one icon with primaryColor, ALL_TRACKS the plain icon with
     * primaryColor; the tint set after the switch is the one that remains.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int filterColor = accentColor;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = accentColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = primaryColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    filterColor = primaryColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = accentColor;
                    break;
            }

            imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in accentColor; SHUFFLE keeps the current
     * drawable and only switches the tint to primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int filterColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = accentColor;
                    break;

                case SHUFFLE:
                    filterColor = primaryColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = accentColor;
                    break;
            }

            imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void refreshList() {
        // Creates the adapter on first use, with this activity as click and context-menu listener,
        // or gives the existing adapter the current playlist; then restores the saved scroll row
        // and handles any pending autoplay.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio516170));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                // listIndex is the row stored by savePlaylistState, or 0 when nothing was stored
                // yet.
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both the playlist and the service; without the service the request stays
        // pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped or paused on another playlist,
                // so a track already playing, or this playlist paused, is not replaced;
                // autoPlayTrack is consumed even when nothing is played.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: return early so the flag reset below is skipped.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void playTrack(int position) {
        // Moves the playlist cursor, then asks the service to play that row; the item is read
        // through the adapter, so a row without an item sends nothing.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {
                // The service receives this activity's playlist before the play intent, so the
                // track index refers to this list.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setContinuePlayback(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the title view forces setTrackTitle to look it up again on the next
                // update.
                trackTitleView = null;
                // When not bound, the same intent is used to bind, and the control refresh then
                // happens in onServiceConnected.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private void showRefreshSpinner() {
        // If the menu is not built yet, the request is kept in refreshSpinning and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clears a stored request too, so a menu built later shows no spinner.
        refreshSpinning = false;
    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, read and written by the
        // mode methods.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev821064.app954568.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Returns the stored repeat mode, falling back to the playlist,
     * the service or OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws on a stored name that is not a RepeatMode constant; with no stored
            // value the default OFF is used, so the fallbacks below are reached only when getPrefs
            // returns null.
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Returns the stored shuffle mode, falling back to the playlist,
     * the service or SEQUENTIAL.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rule as getRepeatMode: the default SEQUENTIAL covers a missing value, and the
            // fallbacks apply only when getPrefs returns null.
            playlistMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service, a non-empty file name, and a file at the path the
        // cache service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Background reconciliation of cache records with the files on disk and with the service's
     * playback state. The activity field must be set before execute, the loops check isCancelled
     * on each item, and onPostExecute refreshes the list when any record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio516170 activity;

        @Override
        protected void onPostExecute(Object result) {
            // The background result is a Boolean telling whether any cache record changed.
            boolean listChanged = (Boolean) result;
            if (!isCancelled()) {
                // No refresh happens after cancellation or when nothing changed.
                if (listChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] ignore) {
            boolean listChanged = false;

            AudioItem syncItem;
            // Without a playlist or a bound cache service there is nothing to check and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With auto-caching off, fileReallyExists is false in every check below, so pinned
                // entries are unpinned and DOWNLOADED states go back to NONE.
                boolean keepCached = CacheSettings.isAutoCacheEnabled();
                boolean downloadAhead = CacheSettings.isFetchQueuedEnabled();
                if (activity.audioService != null) {
                    //
                    // Set file state according to the track being actually played.
                    //
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, a placeholder item stands in for the
                        // current track, so the PLAYING and STREAMING states of this list are
                        // turned into STOPPED below.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        syncItem = activity.playlist.getItem(i);
                        if (syncItem != null) {
                            String uri = syncItem.url;
                            boolean isCurrentTrack = syncItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                // Pinned files are checked on disk; a missing file, or
                                // auto-caching turned off, unpins the entry without touching its
                                // state.
                                if (item.downloaded) {
                                    boolean fileReallyExists = keepCached && activity.cachedFileExists(item.fileName);
                                    // A pinned file that is gone is unpinned; its state is not affected.
                                    if (!fileReallyExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        listChanged = true;
                                    }
                                } else if (item.state == CacheState.DOWNLOADED) {
                                    // A finished download is pinned when the file is kept and
                                    // exists, otherwise its state goes back to NONE; either way
                                    // the list counts as changed.
                                    boolean fileReallyExists = keepCached && activity.cachedFileExists(item.fileName);
                                    // A downloaded file is pinned if it is kept, otherwise reset.
                                    if (fileReallyExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    listChanged = true;
                                }

                                // state comes from the record fetched before the updates above.
                                CacheState state = item.state;
                                // Queued entries are fetched ahead only when the setting allows
                                // it, and only for cacheable, non-live items.
                                if (downloadAhead && state == CacheState.QUEUED) {
                                    if (syncItem.isCacheable() && !syncItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(syncItem.url);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !isCurrentTrack)) {
                                    // A row still marked as playing or streaming but no longer
                                    // current is marked STOPPED. Example: after skipping from row
                                    // 2 to row 3, row 2's PLAYING becomes STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // The current track's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service changes
                            // nothing here.
                            if (playingCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    //
                    // No service player, so only check downloaded and pinned files.
                    //
                    int count = activity.playlist.size();
                    // Same file checks as above, without any playback-state changes since no
                    // player is bound.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        syncItem = activity.playlist.getItem(i);
                        if (syncItem != null) {
                            String uri = syncItem.url;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.downloaded) {
                                    boolean fileReallyExists = keepCached && activity.cachedFileExists(item.fileName);
                                    if (!fileReallyExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        listChanged = true;
                                    }
                                } else if (item.state == CacheState.DOWNLOADED) {
                                    boolean fileReallyExists = keepCached && activity.cachedFileExists(item.fileName);
                                    if (fileReallyExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(listChanged);
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Applies the player's broadcasts to the controls. Each broadcast is ignored unless the
     * service is playing this activity's playlist, so events for another playlist leave this
     * screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.STATE");
                int pt = intent.getIntExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                // The state name is mapped with valueOf, and the switch sets buttons, seek bar,
                // time and title for that state.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and resets the seek bar and time to
                    // zero before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    case Stopped:
                        // The seek bar may not be cached yet, so Stopped looks it up before
                        // resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");

                        updatePlayPauseButtons(false);
                        resetTitleBlink();

                        //
                        // Clear the track title once playback has stopped.
                        //
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clears the title after a stop unless it already shows the no_track
                            // text.
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing runs the full refresh, which reads duration and position and
                        // restarts the progress updater.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        //
                        // Blink text when current track is paused.
                        //
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // After each state change the rows are redrawn so every row shows its new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only when the seek bar is already cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev821064.app954568.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track label; while stopped, a non-placeholder title is
                // blanked. Example: stopped with title "Song A" and new text "Song B" gives an
                // empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev821064.app954568.broadcast.ERROR".equals(action)) {
                // Errors replace the title line with the message; a null message is ignored.
                String message = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    private void updatePlayerUi() {
        // Syncs the seek bar, time labels, title and buttons with the service, re-finding the seek
        // bar on each call; without a service playing this playlist, everything is reset to the
        // idle look and the rows are redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setTimeCurrent("0:00");
                setTimeTotal("0:00");

                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Duration and position are read only once the player is prepared; before that the
                // bar stays at 0 but enabled.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet, so a
                    // message already set is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String timeDisplay;
                    // -1 from getPosition means no position and is displayed as 0:00; the total
                    // time uses the same rule.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeDisplay = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeDisplay = "0:00";
                    }
                    setTimeCurrent(timeDisplay);
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        timeDisplay = TimeFormatter.format(totalTime);
                    } else {
                        timeDisplay = "0:00";
                    }
                    setTimeTotal(timeDisplay);

                    // The updater is scheduled only while playing, and each run reschedules itself
                    // one second later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh. Only user drags seek, and only when
                // the service plays this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void resetTitleBlink() {
        // Requires timeCurrentView to have been looked up; before that the call does nothing, even
        // while the blinker runs.
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs every second while playing and stops rescheduling once playback stops; it returns early
     * after onStop has dropped the seek bar reference.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onPlaylistItemClick(int position) {
        // Negative positions are ignored; any other row is played through playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);

        String eventName = getAnalyticsEventName();
        String title = getActivityTitleForAnalytics();
    }

    @Override
    public void onPlaylistItemContextMenu(ContextMenu menu, int position) {
        // The group id names the action and the item id carries the row position, which
        // onContextItemSelected reads back with getItemId; groups 1 to 4 and 6 match its cases.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                final int trackInfoItem = 6;
                    // Track info is offered only when the row has an item; otherwise the header
                    // falls back to a generic title.
                    menu.add(trackInfoItem, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone hardware, the same check setRingtone makes.
            if (ringtoneEnabled && hasCellularPhone()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio516170_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {

        // Parent activity class names come from a string array resource.
        Resources res = getResources();
        String[] classNamesArray = res.getStringArray(R.array.activity_000_classes);
        return classNamesArray;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onClick(View v) {
        // Routes the control buttons. Play hands the activity's playlist to the service and plays
        // its current index; prev and next go through the service only when it plays this
        // playlist, otherwise they move the local cursor and redraw the rows.
        if (v == null) {
            return;
        }
        int itemId = v.getId();
        if (itemId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                // Without a playlist the play intent uses row 0.
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                startService(intent);

                String eventName = getAnalyticsEventName();
                String title = getActivityTitleForAnalytics();
            }
        } else if (itemId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (itemId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (itemId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each step with a toast.
            ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        } else if (itemId == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout that onCreate filled.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle icicle) {
        // Builds the screen, restores saved state, and decides how the playlist is obtained:
        // through the manager when the resources allow expansion, or built directly from resources
        // otherwise. Services and receivers are attached later, in onStart.
        super.onCreate(icicle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio516170_activity_title);

        // The controls layout is inflated into the stub; NO_ID keeps the inflated root's own id,
        // and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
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

        recyclerView =  (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppNameResId(this);
        }

        boolean startTrackInfoThread = false;
        // Restores the track-info dialog state, the title and the menu flags saved by
        // onSaveInstanceState; a pending track-info item also counts as a reason to restart the
        // info lookup.
        if (icicle != null) {
            startTrackInfoThread = icicle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = startTrackInfoThread;
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                startTrackInfoThread = true;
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
                setTrackTitle(statusText);
            }
            refreshSpinning = icicle.getBoolean("StartProgressWhenActionReady");
            refreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreation after rotation does not
        // autoplay again.
        if (intent != null && icicle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is not already loading, the source is chosen now; otherwise its
        // broadcasts will deliver the playlist.
        if (!Audio516170_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.resourcesLoaded(this,
                                                       R.array.Audio516170_track_types,
                                                       R.array.Audio516170_track_files);
            if (playlistExpandable) {
                refreshAction = true;
                // A day is the normal age limit for the saved file; with track info showing or
                // pending the limit is 0.
                long expiry = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || startTrackInfoThread) {
                    expiry = 0;
                }
                loadPlaylist(expiry);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes, then shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.prefix = "Audio516170" + "/" + "playlist_954568_821064_516170";
                builder = builder.
                        fromResources(this,
                                      R.array.Audio516170_track_files,
                                      R.array.Audio516170_track_titles,
                                      R.array.Audio516170_track_descriptions,
                                      R.array.Audio516170_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // During an ongoing load only a fresh start recomputes the flags; a recreated instance
            // keeps those restored from the bundle.
            if (icicle == null) {
                playlistExpandable = Playlist.resourcesLoaded(this,
                                                       R.array.Audio516170_track_types,
                                                       R.array.Audio516170_track_files);
                refreshAction = playlistExpandable;
            }
            // An expansion already running gets its spinner back.
            if (Audio516170_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display screen = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (screen != null) {
            lastRotation = screen.getRotation();
        }

        applyToolbarTheme(-1);  // take colors from the toolbar theme
    }

    @Override
    protected void onStart() {
        // Binds the player service with the START action, binds the cache service, and registers
        // the three local receivers, each only if not already done; updatePlayerUi shows the idle
        // state until the player connection arrives.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev821064.app954568.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside, so the cache actions of the row menu reach it.
        if (!cacheServiceBound) {
            // The bindService result is stored, so a failed bind leaves the flag false and the
            // next onStart tries again.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            //
            // Listen for changes in the player's state (end of file, errors, etc.).
            //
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
            //
            // Listen for changes to the ringtone/notification/alarm
            // sound.
            //
            IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            //
            // Listen for changes in playlist status.
            //
            IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.Audio516170.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio516170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio516170.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio516170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio516170.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    @Override
    protected void onPause() {
        // Saves the scroll and playback state on each pause.
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves an expandable playlist unless a save is already running, cancels
        // the cache sync, unbinds both services, unregisters the receivers, and drops cached views
        // so they are looked up again after a restart.
        super.onStop();
        if (playlistExpandable && !Audio516170_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also while a bind is still pending, since bindService already registered the
        // connection.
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

        resetTitleBlink();

        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running track-info task and drops the pending item before releasing the
        // service reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int defaultDarkColor,
                                        int defaultColor) {
        // A dark swatch color, when given, paints the controls bar; the other color is passed on
        // to retint the controls.
        if (defaultDarkColor != -1) {
            toolbarColor = defaultDarkColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(defaultColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // After a restart an expandable playlist is refreshed by the manager's status: EXPANDED
        // expands again, SAVED reloads with a day's age limit, and other statuses do nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio516170_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Dialog 2 shows the track info view that onPrepareDialog fills; dialog 3 is the progress
        // dialog shown while info is fetched; other ids go to the superclass.
        Dialog dialog;
        switch (dialogId) {
            case 2:  // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder infoBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                infoBuilder = infoBuilder.setTitle(R.string.audio_context_menu_track_info);
                infoBuilder = infoBuilder.setView(trackInfoView);
                infoBuilder = infoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Closing the info dialog clears showingTrackInfo, so it is not reopened
                        // after recreation.
                        showingTrackInfo = false;
                    }
                });
                infoBuilder = infoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = infoBuilder.create();
                break;

            case 3:  // getting track info
                ProgressDialog infoProgressDialog = new ProgressDialog(this);
                infoProgressDialog.setMessage(getString(R.string.getting_track_info));
                infoProgressDialog.setIndeterminate(true);
                infoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the task, closes the asset
                        // descriptor if one is open, and removes dialog 3 so it is built fresh
                        // next time.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            if (infoFd != null) {
                                try {
                                    infoFd.close();
                                } catch (IOException e) {
                                    // already closed
                                }
                                infoFd = null;
                            }
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = infoProgressDialog;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    /**
     * Text shown by the track info dialog; showTrackInfo fills it, onSaveInstanceState saves it
     * and onCreate restores it.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value restored in onCreate counts as a reason
     * to restart the lookup.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * URL of the last live stream whose metadata fetch came back empty, so the next request for it
     * skips the fetch.
     */
    volatile String lastBadHtml;

    @Override
    protected void onPrepareDialog(int dialogId,
                                   Dialog dialog) {
        // Fills dialog 2 from the cached fields, or starts the fetch for dialog 3.
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title falls back to the no-title string.
                        String title = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }
                        textView.setText(title);
                    }

                    // Each optional section (artist, album, year, station data, description) is
                    // shown only when its text is non-empty: its heading, line and text views are
                    // made visible together, otherwise all three are hidden.
                    boolean hideElement = true;
                    View deleteMe = trackInfoView.findViewById(R.id.artist_heading);
                    View saveMe = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        hideElement = false;
                        if (deleteMe != null) {
                            deleteMe.setVisibility(View.VISIBLE);
                        }
                        if (saveMe != null) {
                            saveMe.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (hideElement) {
                        if (deleteMe != null) {
                            deleteMe.setVisibility(View.GONE);
                        }
                        if (saveMe != null) {
                            saveMe.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    hideElement = true;
                    deleteMe = trackInfoView.findViewById(R.id.album_heading);
                    saveMe = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        hideElement = false;
                        if (deleteMe != null) {
                            deleteMe.setVisibility(View.VISIBLE);
                        }
                        if (saveMe != null) {
                            saveMe.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (hideElement) {
                        if (deleteMe != null) {
                            deleteMe.setVisibility(View.GONE);
                        }
                        if (saveMe != null) {
                            saveMe.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    hideElement = true;
                    deleteMe = trackInfoView.findViewById(R.id.year_heading);
                    saveMe = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        hideElement = false;
                        if (deleteMe != null) {
                            deleteMe.setVisibility(View.VISIBLE);
                        }
                        if (saveMe != null) {
                            saveMe.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (hideElement) {
                        if (deleteMe != null) {
                            deleteMe.setVisibility(View.GONE);
                        }
                        if (saveMe != null) {
                            saveMe.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    hideElement = true;
                    deleteMe = trackInfoView.findViewById(R.id.shoutcast_heading);
                    saveMe = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        hideElement = false;
                        if (deleteMe != null) {
                            deleteMe.setVisibility(View.VISIBLE);
                        }
                        if (saveMe != null) {
                            saveMe.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (hideElement) {
                        if (deleteMe != null) {
                            deleteMe.setVisibility(View.GONE);
                        }
                        if (saveMe != null) {
                            saveMe.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    hideElement = true;
                    deleteMe = trackInfoView.findViewById(R.id.description_heading);
                    saveMe = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        hideElement = false;
                        if (deleteMe != null) {
                            deleteMe.setVisibility(View.VISIBLE);
                        }
                        if (saveMe != null) {
                            saveMe.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            //
                            // Restore the saved scroll position.
                            //
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the text has been laid out;
                            // the offset comes from onSaveInstanceState.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    if (hideElement) {
                        if (deleteMe != null) {
                            deleteMe.setVisibility(View.GONE);
                        }
                        if (saveMe != null) {
                            saveMe.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (dialogId == 3) {
            // Chooses the source by item type: live streams ask for station metadata unless this
            // URL failed last time, assets are read through a file descriptor, and other items are
            // read by URL.
            if (pendingTrackInfoItem != null) {
                //
                // Live streams are asked for station metadata; assets
                // and other files are read directly.
                //
                final AudioItem item = pendingTrackInfoItem;
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener storeData = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfoReady(final TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            // A failed fetch shows the item's own data.
                            @Override
                            public void onTrackInfoFailed() {
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        };
                        TrackInfoFetchTask task = new TrackInfoFetchTask(storeData);
                        infoTask = task;
                        task.execute(item.url);
                    } else {
                        // A repeat request for a stream whose fetch failed shows the item's own
                        // data directly.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoTask.Listener storeData = new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfoReady(final TrackInfo2 trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }

                        // A failed read shows the item's own data.
                        @Override
                        public void onTrackInfoFailed() {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(storeData);
                        infoTask = task;
                        AssetFileDescriptor afd = null;
                        try {
                            String fileName = item.url;
                            // The asset path is prefixed with the playlist's audio folder when one
                            // is set. Example: folder tracks and url a.mp3 open tracks/a.mp3.
                            String folderName = playlist != null ? playlist.audioFolder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                fileName = folderName + "/" + fileName;
                            }
                            afd = getAssets().openFd(fileName);
                            // The descriptor is kept so cancelling the progress dialog can close
                            // it.
                            infoFd = afd;
                            task.execute(afd);
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and the empty info is shown
                            // through the handler, after onPrepareDialog has returned.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(storeData);
                        infoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // Nothing to fetch, so the progress dialog is removed on a later main-loop pass
                // instead of during its own preparation.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    private boolean isNewBadHtml(String html) {
        // A null URL counts as not new, so no fetch is started for it.
        return html != null && !html.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem item,
                               final TrackInfo2 trackInfo) {
        // Clears the fetch state at once, then on the main thread replaces the progress dialog
        // with the info dialog; metadata adds the song title and a status block, while empty info
        // leaves only the item's title and description.
        pendingTrackInfoItem = null;
        infoTask = null;
        infoFd = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String tempData = "";
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (trackInfo.getSongTitle().length() > 0) {
                            // The song title follows the item title after a blank line, for
                            // example "Station", two line separators, then "Song".
                            trackInfoTitle += lineEnd + lineEnd + trackInfo.getSongTitle();
                        }
                        String status = getString(R.string.metadata_status_offline);
                        if (trackInfo.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        }
                        // Status block: online or offline, then current and unique listeners,
                        // peak, maximum and bitrate, one per line, each formatted from a string
                        // resource.
                        tempData = status +
                                lineEnd +
                        getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                  trackInfo.uniqueListeners) +
                                  lineEnd +
                        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                  lineEnd +
                        getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                  lineEnd +
                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = tempData;
                    // Artist, album and year are blanked on this path, so only title, station data
                    // and description appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that returned no metadata is remembered, so isNewBadHtml skips
                    // fetching it next time.
                    if (item.type.isLiveStream() && (trackInfo == null || trackInfo == TrackInfo2.empty())) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    boolean showingTrackInfo;

    private TrackInfoTask infoTask;
    private AssetFileDescriptor infoFd;

    private View trackInfoView;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is shown.
        Playlist.ShuffleMode shuffleMode;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subShuffleMenu = shuffleItem.getSubMenu();
            if (subShuffleMenu != null) {
                shuffleMode = getPlaylistMode();
                int shuffleMenuId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMenuId = R.id.shuffle_mode_off;
                } else {
                    shuffleMenuId = R.id.shuffle_mode_on;
                }
                shuffleItem = subShuffleMenu.findItem(shuffleMenuId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        RepeatMode repeatMode;
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subRepeatMenu = repeatItem.getSubMenu();
            if (subRepeatMenu != null) {
                repeatMode = getRepeatMode();
                int repeatMenuId;
                switch (repeatMode) {
                    case OFF:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                }
                repeatItem = subRepeatMenu.findItem(repeatMenuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the share item as an action with its icon when enabled; the refresh item stays
        // only when refreshAction is set, and a spinner requested earlier starts now that the item
        // exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (refreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the options menu; repeat items need a playlist, otherwise they fall through to
        // the superclass like unknown ids.
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item reports in each case that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so refreshList restores it when
                // the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String title = getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
            {
                String description = "";
                // Share text prefers the service's now-playing text wrapped in listening_to, plus
                // the current item's web URL after a space; otherwise the playlist's current item
                // is described, and the app name is the last fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUrl()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                // The mode change counts as handled, so the item is not passed to super.
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles row context-menu actions: the item id is the row position and the group id the
        // action; position -1 is left to the superclass.
        final Audio516170 activity = this;
        AudioItem audioItem;

        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            handled = true;

            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:  // Set as Ringtone
                    if (ringtoneEnabled) {
                        // Write-settings permission comes first; once granted,
                        // requestRingtonePermission checks storage and sets the sound.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:  // Set as Notification Sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:  // Set as Alarm Sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 11:  // Download and Play
                    // Download and play: a PLAY intent for AudioService, wrapped in a
                    // PendingIntent, is handed to the cache service to fire after the download
                    // finishes.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct, since Android matches pending intents without comparing
                            // extras.
                            int notificationId = IdGenerator.next();
                            Playlist servicePlaylist = playlist;
                            int index = position;
                            String trackTitle = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev821064.app954568.audio.action.PLAY",
                                                       null,
                                                       activity,
                                                       AudioService.class);
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                            if (servicePlaylist != null) {
                                intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_ID", servicePlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX", Audio516170_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev821064.app954568.extra.TITLE", trackTitle);
                            }
                            // A second PendingIntent reloads the saved playlist file through the
                            // manager; it travels inside the play intent.
                            Intent getPlaylistIntent = Audio516170_PlaylistManager.createLoadIntent(activity, "Audio516170_playlist.json");
                            PendingIntent pendingPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), getPlaylistIntent, 0);
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);
                            PendingIntent toAutoRun = PendingIntent.getService(
                                    this,
                                    notificationId,
                                    intent,
                                    0);
                            if (toAutoRun != null) {
                                // A bound cache service gets a direct call; otherwise a DOWNLOAD
                                // intent carrying the autoplay extras starts it.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true, toAutoRun);
                                } else {
                                    Intent getAudioCacheIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD",
                                                                            null,
                                                                            getApplicationContext(),
                                                                            AudioCacheService.class);
                                    getAudioCacheIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
                                    getAudioCacheIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", true);
                                    getAudioCacheIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT", toAutoRun);
                                    startService(getAudioCacheIntent);
                                }
                                String eventName = getAnalyticsEventName();
                                String title = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(activity,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                                // A missing PendingIntent ends handling with an error toast.
                                return true;
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                {
                    // Groups 14 and 15 both play the row.
                    playTrack(position);
                    String eventName = getAnalyticsEventName();
                    String title = getActivityTitleForAnalytics();
                    break;
                }

                case 12:  // Download File
                    // Plain download without autoplay; live and non-cacheable items are ignored.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                            } else {
                                Intent getAudioCacheIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD",
                                                                        null,
                                                                        getApplicationContext(),
                                                                        AudioCacheService.class);
                                getAudioCacheIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
                                getAudioCacheIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);
                                startService(getAudioCacheIntent);
                            }
                        }
                    }
                    break;

                case 13:  // Cancel Download
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        // Cancelling needs a bound cache service; without one nothing happens.
                        if (audioItem != null && audioCacheService != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case 16:  // Pause
                {
                    // Pause acts only when the service plays this playlist and the row is its
                    // current track; Stop below uses the same test.
                    boolean servicePlayerReady = false;
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        servicePlayerReady = playlist.isCurrentIndex(position);
                    }
                    if (servicePlayerReady) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                                   null,
                                                   activity,
                                                   audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case 17:  // Stop
                {
                    boolean servicePlayerReady = false;
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        servicePlayerReady = playlist.isCurrentIndex(position);
                    }
                    if (servicePlayerReady) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                                   null,
                                                   activity,
                                                   audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case 18:  // Reset
                {
                    // Reset seeks to 0 when the row is the current track of the playing list, and
                    // with a bound cache service clears the stored progress for the row's key; the
                    // rows are redrawn when anything was done.
                    boolean served = false;
                    boolean available = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            available = playlist.isCurrentIndex(position);
                        }
                        if (available) {
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(position), 0);
                            }
                            served = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(position), 0);
                                served = true;
                            }
                        }
                        if (served) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case 19:  // Delete local file
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletion goes to the bound service or, when unbound, to a DELETE
                            // intent carrying the item's URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.url);
                            } else {
                                Intent getAudioCacheIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DELETE",
                                                                        null,
                                                                        getApplicationContext(),
                                                                        AudioCacheService.class);
                                getAudioCacheIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
                                startService(getAudioCacheIntent);
                            }
                        }
                    }
                    break;

                case 4:   // Share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Row sharing uses describeTrack with the app name as fallback; a
                                // missing item or playlist gives an error toast instead.
                                String description = describeTrack(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:  // Audio Details
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored before showing dialog 3, because onPrepareDialog
                            // reads it to start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        }

        if (!handled) {
            if (super.onContextItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code is the sound type from requestRingtonePermission and the row comes from
        // pendingPermissionCode; a denial sets nothing, and the pending values are cleared for
        // every request code.
        switch (requestCode) {
            case 1:   // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:   // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:   // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys match those read in onCreate; the scroll offset is read from the dialog only while
        // it is showing, otherwise it is not written.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained across a configuration change; onPause clears the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds "title (artist, album, year)" with empty parts left out, appends the URI for playable
     * items, and wraps a non-empty result in listening_to; an empty one stays empty. For example,
     * title "Intro", artist "Band" and album "Live" give "Intro (Band, Live)". Without a title,
     * only the URI is used.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        // Without a title the description is the URL alone, or empty when there is no URL either.
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            description = audioItem.title;
            String info = audioItem.artist;
            boolean hasArtist = false;
            if (info != null && info.length() > 0) {
                hasArtist = true;
            }
            String album = audioItem.album;
            boolean hasAlbum = false;
            if (album != null && album.length() > 0) {
                hasAlbum = true;
            }
            String year = audioItem.year;
            boolean hasYear = false;
            if (year != null && year.length() > 0) {
                hasYear = true;
            }
            // Separators appear only between present parts. Example: title Intro with artist Band
            // and no album or year gives "Intro (Band)".
            if (hasArtist || hasAlbum || hasYear) {
                description = description + " (";
                if (hasArtist) {
                    description += info;
                    if (hasAlbum) {
                        description = description + ", " + album;
                    }
                    if (hasYear) {
                        description = description + ", " + year;
                    }
                } else if (hasAlbum) {
                    description += album;
                    if (hasYear) {
                        description = description + ", " + year;
                    }
                } else if (hasYear) {
                    description += year;
                }
                description += ")";
            }
            // Web URLs are appended after a space; items without one add nothing.
            if (audioItem.hasWebUrl()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += audioItem.url;
            }
        } else if (audioItem != null) {
            if (audioItem.url != null && audioItem.url.length() > 0) {
                description = audioItem.url;
            }
        }

        description = description.length() > 0 ? getString(R.string.listening_to, description) : "";
        return description;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

}
