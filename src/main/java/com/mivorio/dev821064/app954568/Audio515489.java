/*
 * Runs a screen that lists the tracks of one playlist and controls their playback through a bound
 * playback service, with a second bound service that caches track files. The playlist is either
 * built inline from resource arrays in onCreate or loaded, expanded and saved by a playlist
 * manager service whose results arrive as local broadcasts; the receivers then swap
 * currentPlaylist, sync it into the playback service and rebind the list. Control-bar clicks, list
 * taps and row context menus all land in this class and act on currentPlaylist and audioService,
 * which the control paths check for null because binding completes asynchronously. Shuffle and
 * repeat modes live in shared preferences and are mirrored onto both the local and the service
 * playlist. onStart binds both services and registers the receivers through the broadcast manager
 * that onCreate creates; onStop saves, unbinds and unregisters them.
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
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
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
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev821064.app954568.Playlist.AdvanceReason;
import com.mivorio.dev821064.app954568.Playlist.PlaylistExpander;
import com.mivorio.dev821064.app954568.Playlist.PlaylistSource;
import com.mivorio.dev821064.app954568.Playlist.RepeatMode;
import com.mivorio.dev821064.app954568.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * One instance is the click listener for the control bar and also the row-click and
 * row-context-menu listener handed to PlaylistAdapter in refreshList, so every user action on this
 * screen is routed through this class.
 */
public class Audio515489 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Starts at -1 and is replaced in onCreate by AppInfo.getAppNameResId; both share paths pass
     * it to AppInfo.getAppName to build the fallback text when no track can be described.
     */
    int appCode;
    /**
     * Created in onCreate; onStart registers and onStop unregisters the three receivers through
     * it, so it has to exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState while the
     * dialog shows and reapplied by a posted scrollTo in onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo texts are the sections of dialog 2; showTrackInfo fills them, onPrepareDialog
     * hides each section whose text is null or empty, and onSaveInstanceState and onCreate carry
     * them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; it gates filling of dialog 2 and
     * makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; set before showDialog(3) and cleared by showTrackInfo, the
     * failure paths, the progress dialog's cancel and onDestroy. It is saved as a parcelable, so a
     * recreated activity knows a fetch was running.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task; the progress dialog's cancel and onDestroy cancel it, and showTrackInfo
     * drops the reference once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Asset descriptor opened for AssetInfoTask; the progress dialog's cancel listener closes it,
     * while showTrackInfo only drops the reference.
     */
    AssetFileDescriptor pendingFd;
    /**
     * URL of the last live stream whose info fetch failed; isNewHtml compares against it so the
     * same stream is shown with empty info instead of being fetched again. It is saved with the
     * instance state under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Playlist shown in the list; replaced by an inline-built or manager-delivered playlist, and
     * by the service's own instance when onServiceConnected finds the service holding a playlist
     * that isSameAs it.
     */
    private Playlist currentPlaylist;
    /**
     * Result of Playlist.resourcesLoaded for the track arrays; when true the playlist goes through
     * the manager service (load, expand, save) and onStop and onRestart act on it, otherwise it is
     * built inline.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected plays track 0 once both playlist and service
     * exist, then clears it; onCreate resets it to false.
     */
    private boolean startFromBeginning;
    /**
     * Set when a configuration change retains state and cleared in onPause.
     */
    private boolean resumeFromStop;
    private CacheSession cacheSession;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; until the
     * connection arrives it is null, which the control paths test before use.
     */
    private AudioService audioService;
    /**
     * Bound cache service; when null, download and delete actions fall back to startService
     * intents addressed to AudioCacheService.
     */
    private AudioCacheService cacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Background cache-state sync; onStop cancels it and drops the reference so a stale result
     * cannot redraw a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    private int toolbarColor;
    /**
     * Menu request (1 ringtone, 2 notification, 3 alarm) and row position kept while a permission
     * prompt or the write-settings screen is open; -1 in both means nothing is pending.
     */
    private int pendingRequestType;
    private int pendingItemId;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls; applyThemeColors overwrites both from the theme or
     * the toolbar swatch, and the shuffle and repeat indicators use the inactive tint while their
     * mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Play, pause and title views are looked up lazily and cached; onStop drops the title view so
     * the next screen instance looks it up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the return of bindService, then true on connection and false on disconnect; onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;
    /**
     * The allowed flags decide which context-menu entries onPlaylistItemContextMenu adds and which
     * actions onContextItemSelected performs; sharing a row starts disabled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * Keeps the toolbar share item in onCreateOptionsMenu; when false the item is removed.
     */
    private boolean shareVisible = false;
    /**
     * Flipped on every blink tick; the tick shows the elapsed-time view when it is true and hides
     * it when false.
     */
    private boolean blinkVisible = false;
    /**
     * Created in the constructor, so it posts to the thread that constructs the activity; fetch
     * callbacks use it to change dialogs.
     */
    private final Handler handler;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text passed to setTrackTitle; compared against the no_track string to decide whether a
     * title still has to be filled, and saved across recreation.
     */
    private String statusText;
    /**
     * refreshSpinning remembers a spinner request made while the refresh item did not exist yet;
     * onCreateOptionsMenu replays it. needRefresh decides whether the refresh item stays in the
     * menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean needRefresh;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private android.content.ServiceConnection serviceConnection;
    private android.content.ServiceConnection cacheConnection;
    /**
     * Drives the blinking elapsed time while the service is paused on this playlist.
     */
    private BlinkTimer blinkTimer;
    private int rotation;
    /**
     * Track index from the AutoPlayTrack extra of a fresh launch, -1 when none; refreshList or
     * onServiceConnected, whichever finds both playlist and service first, plays it once and
     * resets it.
     */
    private int autoPlayTrack;
    /**
     * Built in the constructor and first scheduled by refreshUi while the service plays.
     */
    private Runnable progressRunnable;
    private static boolean defaultFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text. Example: title "Song", artist "Band", year "1999" give "Song (Band,
     * 1999)"; a remote item then gets a space and its URI. Without a title only the URI is used.
     * A non-empty description passes through listening_to; an empty one gives an empty result.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of artist, album or year is present,
                // and the present parts are joined by ", ". Example: album "Live" and year "2001"
                // without an artist give "Song (Live, 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    desc = title + " (";
                    if (haveArtist) {
                        desc += artist;
                        if (haveAlbum) {
                            desc += ", " + album;
                        }
                        if (haveYear) {
                            desc += ", " + year;
                        }
                    } else if (haveAlbum) {
                        desc += album;
                        if (haveYear) {
                            desc += ", " + year;
                        }
                    } else if (haveYear) {
                        desc += year;
                    }
                    desc += ")";
                } else {
                    desc = title;
                }
                // hasWebUrl decides whether the URI is appended after the title text; other items
                // keep the title text alone.
                if (item.hasWebUrl()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.url;
                }
            } else {
                // A null or empty URI leaves desc empty, which the final check turns into an empty
                // result.
                String itemPath = item.url;
                if (itemPath != null && itemPath.length() > 0) {
                    desc = item.url;
                }
            }
        }
        // The text goes into listening_to as its format argument; callers treat the empty result
        // as a signal to use the app name instead.
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * Runs the set-as request once WRITE_EXTERNAL_STORAGE is granted, otherwise asks for it. The
     * request type doubles as the permission request code, so onRequestPermissionsResult can route
     * the answer back to the same action.
     */
    private void ensureStoragePermission(int requestType, int itemId) {
        // Stored first because the dialog listeners and the permission callback run later and read
        // these fields, not the arguments.
        pendingRequestType = requestType;
        pendingItemId = itemId;
        // 0 is the granted result, so any other value means the permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system wants a rationale, a confirm dialog explains first and only OK makes
            // the real request; Cancel, other buttons or dismissing clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is the request code, so
                                // onRequestPermissionsResult sees 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio515489.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                // No rationale needed: the request goes out at once with requestType as its code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Already granted: the menu type is mapped to a sound type and applied immediately.
            // Example: request 3 calls setMediaAs(itemId, 4); unknown types do nothing.
            switch (requestType) {
                case 1:
                    setMediaAs(itemId, 1);
                    break;
                case 2:
                    setMediaAs(itemId, 2);
                    break;
                case 3:
                    setMediaAs(itemId, 4);
                    break;
                default:
                    break;
            }
            // Cleared after the synchronous call because nothing is left waiting.
            pendingRequestType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Maps the sound types setMediaAs receives to display strings: 1 ringtone, 2 notification
     * sound, 4 alarm sound. 3 and every other value throw IllegalArgumentException, so callers
     * must pass the mapped sound type, not the menu request type.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * True when a telephony manager exists with a phone type other than 0 (none), and also when no
     * telephony manager is returned at all; a device that reports no phone type gives false, which
     * removes the ringtone entry and blocks the ringtone action.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
        return telephony == null || telephony.getPhoneType() != 0;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the outcome comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. Callers pass
     * 0 when track info was showing or pending and 86400000 ms (24 hours) otherwise.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent localIntent = new Intent("com.mivorio.dev821064.app954568.Audio515489.PlaylistManager.action.LOAD", null, this, Audio515489_PlaylistManager.class);
        localIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515489_playlist.json");
        localIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(localIntent);
    }

    /**
     * Ignores null or empty messages. The Toast is created once with empty text and reused; later
     * calls only set its text and show it again.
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
     * -1 means no swatch color: the active tint becomes the contrast of the toolbar theme color,
     * or stays as it was when the theme attribute does not resolve. The inactive tint is the
     * toolbar theme color blended with the active one. Play, pause, previous, next and the title
     * and time texts get the active tint; the shuffle and repeat indicators start with the
     * inactive one.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.contrastColor(ThemeUtils.getThemeColor(this, toolbarThemeResId));
            }
        } else {
            activeColor = swatchColor;
        }
        // Starts equal to the active tint, so without a toolbar theme both tints match.
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, toolbarThemeResId), activeColor);
        }
        // Each view is looked up and null-checked because the control bar comes from a ViewStub
        // that onCreate hides when it inflates nothing.
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, Mode.SRC_IN);
        }
        ImageView imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, Mode.SRC_IN);
        }
        // Indicators start inactive; updateShuffleIcon and updateRepeatIcon switch them to the
        // active tint when a mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for ringtones, that telephony exists; each failure shows a
     * long toast and stops. On success SetRingtoneService gets the item, the playlist's audio
     * folder and the sound type, and reports back through RINGTONE_SET or ERROR broadcasts.
     */
    private void setMediaAs(int itemId, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                // An out-of-range index yields null and the could-not-get-item toast rather than
                // an exception.
                AudioItem item = currentPlaylist.isValidIndex(itemId) ? currentPlaylist.getItem(itemId) : null;
                if (item != null) {
                    // Live streams cannot be set as a sound; the toast names the requested sound
                    // type through getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1 needs telephony; notification and alarm sounds are also allowed
                    // on devices without a phone.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.audioFolder);
                    intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // getSoundTypeName runs here too, so an unmapped type throws even on this error path.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds an empty automatic playlist with the stored shuffle and repeat modes, publishes it as
     * the manager's current playlist and asks the manager to fill it from the four resource arrays
     * (files, titles, descriptions, types) and save it to the JSON file. The manager answers with
     * PLAYLIST_EXPANDED or ERROR; the refresh spinner shown here is stopped by hideRefreshItem
     * when either arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515489.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio515489_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.prefix = "Audio515489/playlist_954568_821064_515489";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio515489_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515489_track_files);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515489_track_titles);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515489_track_descriptions);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515489_track_types);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515489_playlist.json");
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Binds currentPlaylist to the list, creating the adapter on the first call with this activity
     * as context and both listeners, then scrolls to the row savePlaybackState stored as
     * listIndex. With the service bound, a pending auto-play track or start-from-beginning request
     * plays only when the service is stopped, or paused on a different playlist, so a paused track
     * of this same playlist is not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist so the list keeps its
        // layout manager state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio515489));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // 0 is used when no position was saved, so a first start shows the top of the list.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (currentPlaylist != null && audioService != null) {
            boolean playlistsMatch;
            // The auto-play index is consumed whether or not it played, so it fires at most once.
            if (autoPlayTrack >= 0) {
                playlistsMatch = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startFromBeginning) {
                playlistsMatch = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            } else {
                // With no request pending there is nothing to reset, so the method returns before
                // startFromBeginning is touched.
                return;
            }
            // Reached after either request branch, so startFromBeginning is also cleared when the
            // auto-play branch ran.
            startFromBeginning = false;
        }
    }

    /**
     * Named preference file shared by the mode getters and setters; list position and player state
     * are kept apart in this activity's getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev821064.app954568.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default, so whenever the preferences object exists the
     * result comes from it; the playlist and service fallbacks apply only when getPrefs returns
     * null. A stored string that is not an enum name makes valueOf throw IllegalArgumentException.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode repeatMode = prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
        if (repeatMode != null) {
            return repeatMode;
        }
        if (currentPlaylist != null) {
            return currentPlaylist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return RepeatMode.OFF;
    }

    /**
     * Same lookup as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode shuffleMode = prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (currentPlaylist != null) {
            return currentPlaylist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return ShuffleMode.SEQUENTIAL;
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, updates the
     * indicator, persists PLAYLIST_MODE and shows the optional feedback text. Switching to SHUFFLE
     * reshuffles currentPlaylist; the service playlist is reshuffled only when currentPlaylist is
     * null or sharesOrderWith returns false for it.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String feedbackMsg) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (currentPlaylist != null ? !playlist.sharesOrderWith(currentPlaylist) : true)) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before the toast appears
                // and before any later getShuffleMode call.
                editor.commit();
            }
        }
        if (feedbackMsg != null && feedbackMsg.length() > 0) {
            showToast(feedbackMsg);
        }
    }

    /**
     * SHUFFLE only switches the tint to active and keeps the current drawable; every other mode
     * resets the shuffle drawable and uses the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Pushes the mode to the service through setRepeatMode and onto currentPlaylist's field,
     * updates the indicator and persists REPEAT_MODE with commit; the feedback toast is optional.
     */
    private void setRepeatMode(RepeatMode repeatMode, String feedbackMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (feedbackMsg != null && feedbackMsg.length() > 0) {
            showToast(feedbackMsg);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable with the active tint, ALL_TRACKS the plain repeat
     * drawable with the active tint, and OFF or anything else the plain drawable with the inactive
     * tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The primary-color filter is replaced at once by the next setColorFilter, so
                    // the active tint is what shows.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, Mode.SRC_IN);
                    return;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE); the cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String prompt, android.content.DialogInterface.OnClickListener yesNoListener, android.content.DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, yesNoListener).setNegativeButton(android.R.string.cancel, yesNoListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause when enabledState is true and isServicePlaying
     * holds, play otherwise, so passing false always shows play. Buttons are looked up lazily and
     * skipped when the layout lacks them.
     */
    private void updatePlayButtons(boolean enabledState) {
        boolean playing = (enabledState && isServicePlaying()) ? true : false;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from the last failed stream URL; a null URL is never
     * new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called from fetch callbacks; clears the fetch state at once, then posts to the handler the
     * work of closing progress dialog 3, filling the info fields and opening dialog 2. Without
     * info data only the item title is shown; otherwise a non-empty song title is appended after a
     * blank line and the status text lists online state, listeners, peak, maximum and bitrate, one
     * per line.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingItem = null;
        trackInfoTask = null;
        pendingFd = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String status = "";
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String sep = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: item "Radio X" and song "Tune" give "Radio X", two line
                            // separators, then "Tune".
                            trackInfoTitle = item.title + sep + sep + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // A non-zero online value selects the online text, 0 the offline text.
                        int i = trackInfo.online;
                        status = sb.append(getString(i != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(sep).append(getString(R.string.metadata_current_listeners, new Object[]{trackInfo.currentListeners, trackInfo.uniqueListeners})).append(sep).append(getString(R.string.metadata_peak_listeners, new Object[]{trackInfo.peakListeners})).append(sep).append(getString(R.string.metadata_max_listeners, new Object[]{trackInfo.maxListeners})).append(sep).append(getString(R.string.metadata_bitrate, new Object[]{trackInfo.bitrate})).toString();
                    }
                    trackInfoShoutcast = status;
                    // Artist, album and year are always cleared on this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset so a newly opened info dialog starts at the top;
                    // only restored state brings back a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Explains the need, then on OK opens the system write-settings screen for this package with
     * request code 50; onActivityResult checks canWriteSettings again and continues with
     * ensureStoragePermission. Cancel, other buttons or dismissing clear the pending request.
     */
    private void requestWriteSettings(int requestType, final int itemId) {
        pendingRequestType = requestType;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev821064.app954568"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Below API level 23 there is no runtime write-settings check, so it returns true; from that
     * level on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Stores the first fully visible row (0 when none, as with an empty list) as listIndex and,
     * with a playlist, its player state name and current index, in this activity's private
     * preferences. refreshList reads listIndex back; nothing is written without a layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist isSameAs this screen's playlist; it does not ask whether
     * audio is actually running, so a paused or stopped service on the same playlist also counts.
     */
    private boolean isServicePlaying() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Play hands currentPlaylist to the service, resets the resume position and starts the
     * service's play action on the current index (0 without a playlist). Pause and stop send the
     * matching actions. Previous and next go through the service when it holds this playlist;
     * otherwise they only move currentPlaylist's index and redraw the list. Shuffle toggles
     * between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    Intent intent;
                    audioService.setPlaylist(currentPlaylist);
                    audioService.resumePosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    // Player type 0 is sent with every play and bind intent this screen builds.
                    intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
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
            } else if (id != R.id.prev) {
                if (id != R.id.next) {
                    if (id != R.id.indicator_shuffle) {
                        if (id == R.id.indicator_repeat) {
                            RepeatMode repeatMode = getRepeatMode();
                            switch (repeatMode) {
                                case ALL_TRACKS:
                                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                                    return;
                                case ONE_TRACK:
                                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                    return;
                                case OFF:
                                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                    return;
                                default:
                                    return;
                            }
                        }
                    } else if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (isServicePlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (isServicePlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets the current index, then starts the service's play action for that index only when the
     * adapter has an item there and the service is bound. The service gets currentPlaylist with
     * resume position 0 and continue-playback off. The UI refreshes at once when bound; otherwise
     * the same intent is used to bind.
     */
    private void playTrack(final int position) {
        Intent intent;
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        AudioItem itemToPlay = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            itemToPlay = (AudioItem) adapter.getItem(position);
        }
        if (itemToPlay != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            if (serviceBound) {
                refreshUi();
            } else {
                serviceBinding = true;
                bindService(intent, serviceConnection, android.content.Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so it still reaches
     * onSaveInstanceState and the no_track comparisons.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks up the elapsed-time view once and caches it; the blink timer and stopBlink use the
     * same cached view.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Looks up the total-time view once and caches it.
     */
    private void setTotalTime(String currentTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(currentTime);
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground and onPostExecute read the playlist, both services and the list through
         * this reference, so it has to be set before execute.
         */
        Audio515489 owner;

        /**
         * Runs off the main thread. Without a playlist or cache service it reports no change. For
         * each tracked item a downloaded flag whose file is gone, or any flag while auto cache is
         * off, is cleared, and a DOWNLOADED state becomes the flag when the file exists or NONE
         * when not. With the playback service it also starts queued downloads when fetching is on,
         * turns stale PLAYING or STREAMING marks into STOPPED and marks the current item
         * STREAMING, PLAYING or PAUSED. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updated = false;
            if (owner.currentPlaylist == null || owner.cacheService == null) {
                if (owner.currentPlaylist != null) {
                    AudioCacheService audioCacheService = owner.cacheService;
                }
            } else {
                boolean cacheFilesVisible = CacheSettings.isAutoCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isFetchQueuedEnabled();
                if (owner.audioService != null) {
                    boolean onServicePlaylist = owner.currentPlaylist.isSameAs(owner.audioService.getPlaylist());
                    // Off the service's playlist an empty item is compared, so no row matches as
                    // current.
                    AudioItem currentItem = onServicePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = owner.currentPlaylist.getItem(i);
                        if (playlistItem != null) {
                            String origUri = playlistItem.url;
                            boolean isCurrentItem = playlistItem.isSameTrack(currentItem);
                            if (owner.cacheService.isTracked(origUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(origUri);
                                if (cacheItem.downloaded) {
                                    // With auto cache disabled every downloaded flag is cleared,
                                    // whether or not the file exists.
                                    if (!cacheFilesVisible || owner.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        owner.cacheService.setDownloaded(origUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileReady = false;
                                    if (cacheFilesVisible && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileReady = new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    }
                                    if (fileReady) {
                                        owner.cacheService.setDownloaded(origUri, true);
                                    } else {
                                        owner.cacheService.setStatus(origUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only when cacheable and not live;
                                // PLAYING or STREAMING on any item other than the service's
                                // current one is stale and becomes STOPPED.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        owner.cacheService.download(playlistItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!onServicePlaylist || !isCurrentItem)) {
                                    owner.cacheService.setStatus(origUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // This status write runs for the current item even when the cache
                            // service does not track its URI.
                            if (onServicePlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(origUri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        owner.cacheService.setStatus(origUri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(origUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run; play states are left
                    // untouched.
                    int count = owner.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = owner.currentPlaylist.getItem(i);
                        if (playlistItem != null) {
                            String origUri = playlistItem.url;
                            if (owner.cacheService.isTracked(origUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(origUri);
                                if (cacheItem.downloaded) {
                                    boolean fileReady = false;
                                    if (cacheFilesVisible && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileReady = new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    }
                                    if (!fileReady) {
                                        owner.cacheService.setDownloaded(origUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileReady = false;
                                    if (cacheFilesVisible && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileReady = new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    }
                                    if (fileReady) {
                                        owner.cacheService.setDownloaded(origUri, true);
                                    } else {
                                        owner.cacheService.setStatus(origUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so onPostExecute can read it back as a Boolean.
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // The list redraws only when the task was not cancelled and something changed.
            Boolean updated = (Boolean) obj;
            if (!isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the long-press menu for a row; each entry's group id selects the action in
     * onContextItemSelected and its item id carries the row position. Group 6 is track info, 1
     * ringtone (only with telephony), 2 notification, 3 alarm and 4 share, each gated by its
     * allowed flag. An invalid position leaves the menu empty.
     */
    @Override
    public final void onPlaylistItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the sound and share entries under a generic header, but
                // no track-info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored; otherwise the tapped row
     * plays.
     */
    @Override
    public final void onPlaylistItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The position comes from the item id set in onPlaylistItemContextMenu; NO_POSITION goes to
     * the superclass. Group 6 stores the item and opens progress dialog 3, whose onPrepareDialog
     * starts the fetch. Groups 1 to 3 need write-settings first, then storage permission. Group 4
     * shares; groups 11 to 19 cover download-and-play, download, cancel, play, pause, stop,
     * restart from zero and cache deletion. Unknown groups go to the superclass; every other case
     * returns true, even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        if (item.getGroupId() == 6) {
            if (currentPlaylist != null) {
                AudioItem itemToPlay = currentPlaylist.getItem(position);
                if (itemToPlay != null) {
                    itemToPlay.type.isLiveStream();
                    pendingItem = itemToPlay;
                    showDialog(3);
                }
            }
        } else {
            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    // The request type equals the group id; ensureStoragePermission later maps it
                    // to the sound type for setMediaAs.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        intent = null;
                        if (currentPlaylist != null) {
                            AudioItem itemToPlay = currentPlaylist.getItem(position);
                            if (itemToPlay != null) {
                                String desc = describeItem(itemToPlay);
                                // When describeItem yields nothing the text falls back to
                                // listening_to with the app name.
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to, AppInfo.getAppName(this, appCode));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", desc);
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
                // Downloads the item and has it played when done: the PendingIntent targets
                // AudioService's PLAY action with the row, player type, playlist id, manager
                // prefix and title, plus a nested PendingIntent that reloads the playlist JSON.
                // Each PendingIntent gets its own IdGenerator request code, keeping this request's
                // intents apart from earlier ones.
                case 11:
                    if (currentPlaylist != null) {
                        AudioItem itemToPlay = currentPlaylist.getItem(position);
                        if (itemToPlay != null && itemToPlay.isCacheable() && !itemToPlay.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist playlist = currentPlaylist;
                            String title = itemToPlay.title;
                            intent = new Intent("com.mivorio.dev821064.app954568.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX", Audio515489_PlaylistManager.getActionPrefix());
                            // The title extra is added only when the title is non-null and
                            // non-empty.
                            if (!(title == null || title.isEmpty())) {
                                intent.putExtra("com.mivorio.dev821064.app954568.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent = Audio515489_PlaylistManager.createLoadIntent(this, "Audio515489_playlist.json");
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                            PendingIntent notifyIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            // A null PendingIntent aborts with a toast and nothing is downloaded.
                            if (notifyIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent carries the URI, autoplay true and
                                // the PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(itemToPlay.url, false, true, notifyIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", itemToPlay.url);
                                    serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT", notifyIntent);
                                    startService(serviceIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                // Plain download without autoplay; non-cacheable items and live streams are
                // skipped without feedback.
                case 12:
                    if (currentPlaylist != null) {
                        AudioItem itemToPlay = currentPlaylist.getItem(position);
                        if (!(itemToPlay == null || !itemToPlay.isCacheable() || itemToPlay.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(itemToPlay.url);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", itemToPlay.url);
                                serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent route for it.
                case 13:
                    if (!(currentPlaylist == null || cacheService == null)) {
                        AudioItem item2 = currentPlaylist.getItem(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.url);
                        }
                    }
                    break;
                // Both groups play the row, exactly like a tap.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pauses only when the service holds this playlist and the row is its current
                // track; otherwise nothing happens.
                case 16:
                    if (!(audioService == null || currentPlaylist == null || !(currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)))) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Same condition as the pause entry, sending the stop action instead.
                case 17:
                    if (!(audioService == null || currentPlaylist == null || !(currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)))) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Restart from zero: for the service's current row it seeks to 0 and clears the
                // cached progress; for any other row only the progress stored under getItemKey is
                // cleared, which needs the cache service. The list redraws only when something was
                // reset.
                case 18:
                    if (!(audioService == null || currentPlaylist == null)) {
                        boolean clearDelayed = false;
                        if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getItemKey(position), 0);
                            }
                            clearDelayed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getItemKey(position), 0);
                            clearDelayed = true;
                        }
                        if (clearDelayed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or by a DELETE intent
                // carrying the URI when unbound.
                case 19:
                    if (currentPlaylist != null) {
                        AudioItem item2 = currentPlaylist.getItem(position);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(item2.url);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", item2.url);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Re-reads the seek bar and redraws the control bar from the service. Without the service on
     * this playlist the bar is disabled and reset, both times show 0:00, the title shows no_track,
     * blinking stops and the list redraws. Otherwise, once the service is prepared, the bar's
     * maximum is the duration, the title is taken from the service if still unset, and position
     * and duration are shown, -1 meaning unknown and shown as 0:00. While playing,
     * progressRunnable is scheduled one second later.
     */
    private void refreshUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isServicePlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // Only a missing or no_track title is replaced, so a title set by a broadcast
                    // is kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    position = this.audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A drag seeks only while the service holds this playlist; the time label follows
                // the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio515489.this.audioService != null) {
                            if (Audio515489.this.isServicePlaying()) {
                                Audio515489.this.audioService.seekTo(progress);
                            }
                            Audio515489.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play or pause follows the service's actual playing state here.
                updatePlayButtons(this.audioService.isPlaying());
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio515489_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettings. If the permission is
     * now granted and a request is still pending, the flow continues with the storage permission;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingRequestType == -1 || pendingItemId == -1)) {
                    ensureStoragePermission(pendingRequestType, pendingItemId);
                }
            } else {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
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
     * Sets the -1 markers (no app name yet, no pending request, unknown rotation, no auto-play)
     * and builds the handler, the progress runnable, both service connections and the blink timer
     * before any lifecycle call uses them.
     */
    public Audio515489() {
        appCode = -1;
        pendingRequestType = -1;
        pendingItemId = -1;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        // Copies the service's position to the bar and label and reposts itself every 1000 ms
        // while the service is playing, so it stops by itself once playback stops or the bar is
        // gone.
        progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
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
                            seekBar.postDelayed(this, 1000);
                        }
                    }
                }
            }
        };
        // On connection the service comes from the binder, the UI refreshes and blinking restarts
        // if this playlist is paused. A service without a playlist gets currentPlaylist; one
        // already holding the same playlist makes that instance the current playlist and the
        // adapter's, so activity and service share one object. Pending auto-play or
        // start-from-beginning requests then run and the indicators are redrawn.
        serviceConnection = new android.content.ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                audioService = (AudioService) ((ServiceBinder) service).reference.get();
                serviceBound = true;
                refreshUi();
                if (audioService != null && isServicePlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                if (currentPlaylist != null && audioService != null) {
                    Playlist tmpPlaylist = audioService.getPlaylist();
                    // An empty service playlist counts as none, so it is replaced as well.
                    if (tmpPlaylist == null || tmpPlaylist.size() == 0) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                    } else {
                        if (currentPlaylist.isSameAs(tmpPlaylist)) {
                            currentPlaylist = tmpPlaylist;
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(tmpPlaylist);
                            }
                        }
                    }
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        startFromBeginning = false;
                    } else if (startFromBeginning) {
                        playTrack(0);
                        startFromBeginning = false;
                    }
                }
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                // Only the flag changes; audioService keeps its last value until onDestroy.
                serviceBound = false;
            }
        };
        // On connection the cache service selects "audio_cache.dat" and merges this screen's
        // "Audio515489_cache.dat" into it.
        cacheConnection = new android.content.ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
                cacheBound = true;
                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeCache("Audio515489_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                // A disconnect also drops cacheSession.
                cacheBound = false;
                cacheSession = null;
            }
        };
        // Blinks the elapsed time while playback is paused
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    TextView textView = currentTimeView;
                    // Each tick shows the time when blinkVisible is true and hides it otherwise,
                    // then flips the flag, so visibility alternates on every tick.
                    int i = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                    textView.setVisibility(i);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Inflates the menu, keeps share as an always-shown action only when shareVisible, and keeps
     * refresh only when needRefresh. A spinner requested before the menu existed is started as
     * soon as the refresh item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * in refreshSpinning so onCreateOptionsMenu can replay it. After a successful expand the flag
     * is false, so only an unfulfilled request is saved in the instance state.
     */
    private void showRefreshItem() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshSpinning = pending;
    }

    /**
     * Collapses the action view if there is one and drops any pending spinner request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Checks the submenu entry matching the stored modes: shuffle off for SEQUENTIAL and on
     * otherwise; repeat all, single, or off for any other mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ShuffleMode shuffleMode;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem;
                shuffleMode = getShuffleMode();
                int i = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subItem = subMenu.findItem(i);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem;
                RepeatMode repeatMode = getRepeatMode();
                int i = repeatMode == RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : repeatMode == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : R.id.repeat_mode_off;
                subItem = subMenu.findItem(i);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cancels the info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Saves list position and player state whenever the screen leaves the foreground, and clears
     * resumeFromStop.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.resumeFromStop = false;
    }

    /**
     * For a manager-backed playlist, returning to the screen re-reads the manager's status:
     * EXPANDED starts a new expansion and SAVED a load with a 24-hour max age; other states leave
     * the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio515489_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
     * Sets resumeFromStop, which the next onPause clears again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.resumeFromStop = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending info item, the last failed stream URL, the info dialog texts, refresh
     * flags, expandability and status text under the keys onCreate reads. The scroll offset is
     * read from the live dialog and written only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the playback service unless already bound or binding, binds the
     * cache service, registers the three local receivers if they are not registered yet, then
     * refreshes the UI. onStop unregisters the receivers and sets them to null, so each start and
     * stop pair registers them exactly once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // A START action with player type 0 is used for binding; BIND_AUTO_CREATE creates the
            // service when it is not running.
            Intent intent = new Intent("com.mivorio.dev821064.app954568.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside, so the cache actions of the row menu reach it.
        if (!this.cacheBound) {
            // bindService returns false when the service cannot be bound, leaving cacheBound false
            // so the next onStart tries again.
            this.cacheBound = bindService(new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.serviceReceiver == null) {
            // Playback service broadcasts: state, now-playing text, position, track change and
            // error; AudioServiceReceiver handles them.
            IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.broadcastManager.registerReceiver(this.serviceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter2);
            }
        }
        if (this.playlistReceiver == null) {
            // Playlist manager results for this screen's action prefix: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter filter3 = new IntentFilter("com.mivorio.dev821064.app954568.Audio515489.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.mivorio.dev821064.app954568.Audio515489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.mivorio.dev821064.app954568.Audio515489.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.mivorio.dev821064.app954568.Audio515489.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.mivorio.dev821064.app954568.Audio515489.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter3);
            }
        }
        refreshUi();
    }

    /**
     * Saves a manager-backed playlist unless the manager is already saving or expanding, cancels
     * the cache sync, unbinds both services, unregisters the receivers, stops blinking, drops
     * cached views and collapses the refresh spinner. Clearing both bind flags lets the next
     * onStart bind again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio515489_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.serviceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        stopBlink();
        this.titleView = null;
        this.seekBar = null;
        hideRefreshItem();
    }

    /**
     * Sets up views, then the playlist. The control bar is inflated from a stub, its buttons are
     * wired to onClick and the list gets a linear layout. Saved state restores the info dialog
     * data, title, refresh flags and expandability, while a fresh launch reads the AutoPlayTrack
     * extra. If the manager is idle, a resource-backed playlist is loaded through it or else built
     * inline and shown at once; if it is busy, its broadcast delivers the playlist later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio515489_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With -1 the inflated root keeps the id from its own layout.
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        // One variable is reused for the previous, next, shuffle and repeat buttons; all four
        // route to onClick.
        ImageButton stopButton = (ImageButton) findViewById(R.id.prev);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.next);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appCode == -1) {
            this.appCode = AppInfo.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch, so recreation does not replay the track.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.startFromBeginning = false;
        if (!Audio515489_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio515489_track_types, R.array.Audio515489_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A shown or pending info dialog loads with max age 0; otherwise 86400000 ms (24
                // hours).
                long maxAgeMillisecs = (this.showingTrackInfo || gettingTrackInfo) ? 0 : 86400000;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Built inline from the four resource arrays with the stored modes and shown at
                // once without the manager.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.prefix = "Audio515489/playlist_954568_821064_515489";
                expander = expander.fromResources(this, R.array.Audio515489_track_files, R.array.Audio515489_track_titles, R.array.Audio515489_track_descriptions, R.array.Audio515489_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.currentPlaylist = expander.build();
                refreshList();
            }
        } else {
            // Manager busy: on a fresh launch expandability and the refresh item are recomputed,
            // and the playlist itself arrives by broadcast; a running expansion shows the spinner.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio515489_track_types, R.array.Audio515489_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio515489_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // The volume keys change media volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation at creation time is stored.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // Tints start from the theme; onToolbarSwatchReady may override them later.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A swatch other than -1 becomes the control bar background; the text color always goes to
     * applyThemeColors, where -1 again means a theme-derived tint.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            LinearLayout controlsLayout;
            this.toolbarColor = swatchColor;
            controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Refresh saves the list position and expands the playlist again. Share prefers the service's
     * now-playing text plus the web URL of its current item; without a prepared service it
     * describes the current playlist item, and an empty result falls back to listening_to with the
     * app name. Mode entries set shuffle or repeat without a toast, repeat only when a playlist
     * exists. Unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.share:
                String desc = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasWebUrl()) {
                        if (desc.length() > 0) {
                            desc = desc + " ";
                        }
                        desc = desc + trackItem.url;
                    }
                } else if (!(currentPlaylist == null || currentPlaylist.getCurrentIndex() == -1)) {
                    desc = describeItem(currentPlaylist.getCurrentItem());
                }
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, AppInfo.getAppName(this, this.appCode));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", desc);
                startActivity(intent);
                itemHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                itemHandled = true;
                break;
            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                itemHandled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                itemHandled = true;
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    itemHandled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    itemHandled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    itemHandled = true;
                    break;
                }
                break;
        }
        if (itemHandled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Request codes 1 to 3 are the menu types from ensureStoragePermission; when granted, the
     * stored row is set as ringtone (1), notification sound (2) or alarm sound (4). A denied
     * result passes through the later cases, whose identical checks also fail, so nothing is set.
     * Other codes go to the superclass, and the pending request is cleared in all cases.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setMediaAs(this.pendingItemId, 1);
                    break;
                }
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setMediaAs(this.pendingItemId, 2);
                    break;
                }
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setMediaAs(this.pendingItemId, 4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingItemId = -1;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of dialog 2 is hidden when its text is null or empty.
        if (id == 2) {
            // Filling is skipped unless the dialog is meant to show and its view was inflated.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView tvTitle = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tvTitle != null) {
                    String str;
                    // A null or empty title shows track_has_no_title.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        str = getString(R.string.track_has_no_title);
                    } else {
                        str = this.trackInfoTitle;
                    }
                    tvTitle.setText(str);
                }
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView tvArtist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tvArtist != null) {
                        tvArtist.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tvArtist != null) {
                        tvArtist.setText(this.trackInfoArtist);
                        tvArtist.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView tvAlbum = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tvAlbum != null) {
                        tvAlbum.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tvAlbum != null) {
                        tvAlbum.setText(this.trackInfoAlbum);
                        tvAlbum.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView tvYear = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tvYear != null) {
                        tvYear.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tvYear != null) {
                        tvYear.setText(this.trackInfoYear);
                        tvYear.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView tvShoutcastInfo = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tvShoutcastInfo != null) {
                        tvShoutcastInfo.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tvShoutcastInfo != null) {
                        tvShoutcastInfo.setText(this.trackInfoShoutcast);
                        tvShoutcastInfo.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView tvDescription = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tvDescription != null) {
                        tvDescription.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tvDescription != null) {
                    tvDescription.setText(this.trackInfoDescription);
                    tvDescription.setVisibility(View.VISIBLE);
                    // The saved scroll offset is posted so it applies after layout; it runs only
                    // when a description is present.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } else if (id == 3) {
            final AudioItem localItem = this.pendingItem;
            if (localItem != null) {
                if (localItem.type.isLiveStream()) {
                    if (isNewHtml(localItem.url)) {
                        this.pendingItem = localItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfoReady(TrackInfo2 result) {
                                showTrackInfo(localItem, result);
                            }

                            @Override
                            public final void onTrackInfoFailed() {
                                String reason = null;
                                // The failed stream URL is remembered so the next request for it
                                // skips the fetch.
                                lastBadHtml = localItem.url;
                                showTrackInfo(localItem, TrackInfo2.empty());
                                if (reason == null || reason.isEmpty()) {
                                    reason = getString(R.string.unable_to_get_track_info);
                                }
                                Toast.makeText(Audio515489.this, reason, Toast.LENGTH_LONG).show();
                            }
                        };
                        TrackInfoFetchTask audio515489_MetadataFetchTask = new TrackInfoFetchTask(listener);
                        this.trackInfoTask = audio515489_MetadataFetchTask;
                        audio515489_MetadataFetchTask.execute(new String[]{localItem.url});
                        return;
                    }
                    showTrackInfo(localItem, TrackInfo2.empty());
                    return;
                }
                this.pendingItem = localItem;
                TrackInfoTask.Listener fetchTask = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfoReady(TrackInfo2 result) {
                        showTrackInfo(localItem, result);
                    }

                    @Override
                    public final void onTrackInfoFailed() {
                        String reason = null;
                        // For non-stream items a failure shows the dialog with only the item
                        // title.
                        showTrackInfo(localItem, null);
                        if (reason == null || reason.isEmpty()) {
                            reason = getString(R.string.unable_to_get_track_info);
                        }
                        Toast.makeText(Audio515489.this, reason, Toast.LENGTH_LONG).show();
                    }
                };
                if (localItem.isAsset()) {
                    AssetInfoTask assetFetchTask = new AssetInfoTask(fetchTask);
                    this.trackInfoTask = assetFetchTask;
                    try {
                        String fullPath;
                        String relPath = localItem.url;
                        // Asset paths are relative to the playlist folder; a null or empty folder
                        // uses the path as given. Example: folder "music" and uri "a.mp3" open
                        // "music/a.mp3". A null currentPlaylist counts as no folder.
                        String playListFolder = this.currentPlaylist != null ? this.currentPlaylist.audioFolder : null;
                        if (playListFolder == null || "".equals(playListFolder)) {
                            fullPath = relPath;
                        } else {
                            fullPath = playListFolder + "/" + relPath;
                        }
                        // The descriptor stays in pendingFd so the progress dialog's cancel can
                        // close it.
                        this.pendingFd = getAssets().openFd(fullPath);
                        assetFetchTask.execute(new AssetFileDescriptor[]{this.pendingFd});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio515489.this, R.string.audio_context_menu_track_info_not_supported, Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset is read by URL.
                StreamInfoTask streamInfoTask = new StreamInfoTask(fetchTask);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{localItem.url});
                return;
            }
            // Posted so the dialog is removed after the current preparation finishes.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Dialog 2 inflates the track info layout once and keeps it in trackInfoView; OK or cancel
     * clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * fetch, closes the asset descriptor, clears the fetch state and removes itself. Other ids go
     * to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                View dialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                this.trackInfoView = dialogView;
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(dialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling after showTrackInfo has run finds no task and leaves the
                        // dialog as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            if (pendingFd != null) {
                                try {
                                    pendingFd.close();
                                } catch (IOException e) {
                                    // Already closed.
                                }
                            }
                            trackInfoTask = null;
                            pendingFd = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Acts only while the service holds this screen's playlist. STATE_CHANGED maps each playback
     * state onto the control bar and redraws the list; POSITION_CHANGED moves the bar and label,
     * NOW_PLAYING_TEXT_CHANGED sets the title and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServicePlaying()) {
                if ("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED".equals(action)) {
                    AudioService.PlaybackState state;
                    // valueOf throws when the STATE extra is missing or is not a state name.
                    state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev821064.app954568.extra.STATE"));
                    intent.getIntExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                    switch (state) {
                        // Preparing shows the service's title, resets the time and switches to
                        // pause.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // The bar is looked up again here because onStop drops the cached
                        // reference.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            stopBlink();
                            // A stopped player blanks the title unless it already shows no_track.
                            if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing refreshes the whole bar, which also restarts the progress
                        // runnable.
                        case Playing:
                            refreshUi();
                            updatePlayButtons(true);
                            stopBlink();
                            break;
                        // Paused shows play and starts blinking the elapsed time.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev821064.app954568.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; a non-empty text arriving while the service is
                    // stopped and a real title is shown blanks the title instead.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (!(audioService == null || audioService.getPlaybackState() != AudioService.PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        title = "";
                    }
                    setTrackTitle(title);
                } else if ("com.mivorio.dev821064.app954568.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");
                    if (status != null) {
                        setTrackTitle(status);
                    }
                }
            }
        }
    }

    /**
     * Handles manager results. LOADED and EXPANDED adopt the manager's playlist with the stored
     * modes, sync it into the service and redraw the list and indicators; LOADED also saves it
     * back and refreshes the playback UI. NOT_LOADED falls back to expanding from resources.
     * EXPANDED and an ERROR_EXPANDING status stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            boolean playTrack;
            String statusStr;

            action = intent.getAction();
            if ("com.mivorio.dev821064.app954568.Audio515489.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before currentPlaylist is replaced: the service is handed the new
                // playlist when it has none or holds one that isSameAs the old one.
                playTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist tmpPlaylist = Audio515489_PlaylistManager.getCurrentPlaylist();
                if (tmpPlaylist != null) {
                    currentPlaylist = tmpPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylistToService(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after a load writes the playlist with the modes just applied.
                    savePlaylistToFile();
                    if (playTrack) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = 0;
                    }
                    refreshUi();
                    if (audioService != null && isServicePlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                    return;
                }
                return;
            }
            if ("com.mivorio.dev821064.app954568.Audio515489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev821064.app954568.Audio515489.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over rule as for a loaded playlist, computed before the swap.
                playTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist tmpPlaylist = Audio515489_PlaylistManager.getCurrentPlaylist();
                if (tmpPlaylist != null) {
                    currentPlaylist = tmpPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylistToService(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playTrack) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when the manager delivered no playlist.
                hideRefreshItem();
                return;
            }
            if ("com.mivorio.dev821064.app954568.Audio515489.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev821064.app954568.Audio515489.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusStr = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws when the status is not a PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(statusStr)) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            return;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Gives the service the new playlist while keeping the service's track. If the service's
     * playlist is not equal to currentPlaylist yet isSameAs the new one, the current index is
     * carried over: the service playlist's index if its item matches the playing one, else the
     * playing item's position in the new playlist found by indexOf, then by URL. The new playlist
     * also takes the service's playback state. An unrelated service playlist leaves the service
     * unchanged.
     */
    private void syncPlaylistToService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist tmpPlaylist = audioService.getPlaylist();
            if (tmpPlaylist != null) {
                Playlist.refreshState();
                if (!tmpPlaylist.isEqualTo((Object) this.currentPlaylist)) {
                    if (!tmpPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int currentIndex = tmpPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(tmpPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) is ignored, so the new playlist keeps its
                    // own index.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                playlist.playerState = audioService.getPlaybackState();
            }
            // A service without a playlist receives the new one directly.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Publishes currentPlaylist as the manager's current playlist and asks the manager to save it
     * to the JSON file; the result returns as a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515489.PlaylistManager.action.SAVE", null, this, Audio515489_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515489_playlist.json");
        Audio515489_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        startService(intent);
    }

    /**
     * Stops the timer and leaves the time visible; does nothing while the time view has not been
     * looked up.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
