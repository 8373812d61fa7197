/*
 * Shows a list of audio tracks with play, pause, seek, skip, shuffle and repeat controls, plus row
 * menus for track info, sharing, cache actions and setting a track as ringtone, notification or
 * alarm sound. Playback and caching run in two bound services, and a playlist manager service
 * loads, builds and saves the list, answering through local broadcasts. PlaylistManagerReceiver
 * swaps in each list the manager delivers and hands it to the playback service, while
 * AudioServiceReceiver and a one-second poll mirror the player on screen. onStart binds and
 * registers everything, and onStop saves the list, unbinds and unregisters.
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
 * Receives taps on the player controls through onClick, and row taps and row context menus from
 * PlaylistAdapter through the two listener interfaces; refreshPlaylistView hands this activity to
 * the adapter as all three listeners.
 */
public class Audio516211 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean flagEnabled = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it with the
     * string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 marks the value as not yet set; onCreate fills it from AppInfo.getAppNameResId, and the
     * share fallbacks pass it to AppInfo.getAppName to name the app in the listening_to text.
     */
    int accentColor = -1;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Set from the return value of bindService in onStart and again in onServiceConnected, and
     * cleared on disconnect; onStop unbinds the cache connection only while it is true.
     */
    private boolean cacheBound;
    /**
     * The menu group of a pending set-as-sound request, 1 for ringtone, 2 for notification or 3
     * for alarm, kept while a permission dialog or the system settings screen is open; -1 means
     * nothing is pending. It also serves as the permission request code, so
     * onRequestPermissionsResult can tell the three apart.
     */
    private int pendingType = -1;
    /**
     * Row index of the track the pending set-as-sound request applies to; the dialogs,
     * onActivityResult and onRequestPermissionsResult reset it to -1 together with pendingType
     * when the request ends.
     */
    private int pendingTrack = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the one on
     * screen instead of queuing a second toast.
     */
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Tint for icons and text in their active state; it keeps this starting value until
     * applyThemeColors replaces it from the toolbar theme or a swatch color.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when off; applyThemeColors blends it from the
     * toolbar theme color and activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; while it is set,
     * playTrackAt refreshes the controls at once instead of binding.
     */
    private boolean serviceBound = false;
    /**
     * Set when onStart or playTrackAt sends a bind request and cleared only by onStop, so onStart
     * sends no second bind within one start and stop span.
     */
    private boolean serviceBinding = false;
    /**
     * These four flags decide which entries onPlaylistItemContextMenu adds to a row's menu, and
     * onContextItemSelected checks them again before acting; with shareAllowed false the share
     * entry is left out.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is kept and shown as an action
     * or removed.
     */
    private boolean shareVisible = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop; its loop checks isCancelled before each item.
     */
    private Audio516211.PlaylistCacheTask backgroundTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text passed to setTrackTitleText, kept even when no title view is found;
     * updatePlaybackUi and the receivers compare it with the no_track string, and
     * onSaveInstanceState stores it as StatusText.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The visibility the next blink tick gives the current time label; flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Runs its runnable on each tick while a paused track is shown, alternating the current time
     * label between visible and invisible; stopBlinking stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(Audio516211.this.currentTimeView != null) {
                // 0 is View.VISIBLE and 4 is View.INVISIBLE; INVISIBLE keeps the label's space, so
                // the time row does not shift while blinking.
                Audio516211.this.currentTimeView.setVisibility(Audio516211.this.blinkVisible?0:4);
                Audio516211.this.blinkVisible = !Audio516211.this.blinkVisible;
            }

        }
    });
    private SeekBar seekBar;
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays, copying the position to the seek bar and the
     * current time label and showing 0:00 when the service reports -1. updatePlaybackUi starts the
     * loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio516211.this.audioService != null) {
                if(Audio516211.this.seekBar != null) {
                    int seekPosition = Audio516211.this.audioService.getPosition();
                    if(seekPosition != -1) {
                        Audio516211.this.seekBar.setProgress(seekPosition);
                        Audio516211.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        Audio516211.this.seekBar.setProgress(seekPosition);
                        Audio516211.this.setCurrentTimeText("0:00");
                    }

                    // The runnable reposts itself only while the service is playing, so the loop
                    // ends by itself after a pause or stop; the Playing broadcast calls
                    // updatePlaybackUi, which starts it again.
                    if(Audio516211.this.audioService.isPlaying()) {
                        Audio516211.this.seekBar.postDelayed(Audio516211.this.progressUpdater, 1000L);
                    }

                }
            }
        }
    };
    /**
     * The display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed by
     * whichever comes second of onServiceConnected and refreshPlaylistView, since playing needs
     * both the service and the playlist.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through its reference field; the code below checks
            // audioService for null before using it.
            Audio516211.this.audioService = (AudioService)((ServiceBinder)service).reference.get();
            Audio516211.this.serviceBound = true;
            Audio516211.this.updatePlaybackUi();
            // When the service is paused on this screen's list, the time label starts blinking at
            // once, so a reopened screen shows the paused state without waiting for a broadcast.
            if(Audio516211.this.audioService != null && Audio516211.this.isPlayingThisPlaylist() && Audio516211.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio516211.this.blinker != null) {
                Audio516211.this.blinker.start();
            }

            if(Audio516211.this.playlist != null && Audio516211.this.audioService != null) {
                Playlist servicePlaylist = Audio516211.this.audioService.getPlaylist();
                // A service with no list, or an empty one, is given this screen's list with a zero
                // resume position and continuous playback turned off.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio516211.this.audioService.setPlaylist(Audio516211.this.playlist);
                    Audio516211.this.audioService.resumePosition = 0;
                    Audio516211.this.audioService.setContinuePlayback(false);
                } else if(Audio516211.this.playlist.isSameAs(servicePlaylist)) {
                    Audio516211.this.playlist = servicePlaylist;
                    Audio516211.this.audioService.resumePosition = 0;
                    Audio516211.this.audioService.setContinuePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)Audio516211.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A start track from the intent wins over pendingAutoPlay; both are cleared after
                // use, so the track starts only once.
                if(Audio516211.this.autoPlayTrack >= 0) {
                    Audio516211.this.playTrackAt(Audio516211.this.autoPlayTrack);
                    Audio516211.this.autoPlayTrack = -1;
                    Audio516211.this.pendingAutoPlay = false;
                } else if(Audio516211.this.pendingAutoPlay) {
                    Audio516211.this.playTrackAt(0);
                    Audio516211.this.pendingAutoPlay = false;
                }
            }

            // Both indicators are redrawn from the persisted modes read through getShuffleMode and
            // getRepeatMode.
            Audio516211.this.updateShuffleIcon(Audio516211.this.getShuffleMode());
            Audio516211.this.updateRepeatIcon(Audio516211.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio516211.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio516211.this.cacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
            Audio516211.this.cacheBound = true;
            // The service is pointed at the shared audio_cache.dat first, and this screen's
            // Audio516211_cache.dat is merged in after that.
            Audio516211.this.cacheService.selectFile("audio_cache.dat");
            Audio516211.this.cacheService.mergeCache("Audio516211_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio516211.this.cacheBound = false;
            // The cache control object goes away with the connection.
            Audio516211.this.playbackTask = null;
        }
    };
    private AudioCacheControl playbackTask;
    /**
     * The trackInfo fields hold what the track info dialog shows; showTrackInfo or
     * AssetInfoTaskListener fills them, onPrepareDialog reads them, and they survive recreation
     * through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched: set before showDialog(3), read by onPrepareDialog to
     * start the fetch, and cleared when the result arrives or the fetch is cancelled. Saved as
     * GettingTrackInfo, so a recreated screen starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Asset descriptor opened for AssetInfoTask in onPrepareDialog; the progress dialog's cancel
     * listener closes and clears it.
     */
    AssetFileDescriptor metadataFd;
    /**
     * URL of the last live stream whose status fetch failed. onPrepareDialog compares it through
     * isDifferentFromLastHtml and shows the item's own data for that URL without fetching again;
     * it is saved as LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is up; cleared by its OK button or by cancelling, and saved
     * so that onCreate passes a zero age to loadPlaylist after recreation.
     */
    boolean trackInfoShowing;
    /**
     * Scroll offset of the track info dialog; onSaveInstanceState reads it from the view and
     * onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Result of Playlist.resourcesLoaded for this screen's track arrays. When true the list goes
     * through the playlist manager, with loading, expanding, saving in onStop and reloading in
     * onRestart; when false onCreate builds it in memory from the arrays.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshPlaylistView or onServiceConnected to start the first track once both the list
     * and the service are present; cleared after it is acted on.
     */
    private boolean pendingAutoPlay;
    /**
     * A refresh spinner request made while the refresh menu item did not exist;
     * onCreateOptionsMenu replays it.
     */
    private boolean refreshSpinning;
    private boolean paused;
    /**
     * Keeps the refresh item in the options menu; set when the list comes through the playlist
     * manager.
     */
    private boolean refreshNeeded;
    /**
     * The refresh menu item, or null before the menu is created or after the item was removed.
     */
    private MenuItem refreshItem;

    /**
     * Builds the share text. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)", and the URL is appended when showUrl is set. Without a title only the URL is
     * used. A non-empty text is wrapped in listening_to; an empty one, as for a null item, stays
     * empty.
     */
    private String getListeningText(AudioItem item) {
        String tempText = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                tempText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistFound = artist != null && artist.length() > 0;
                boolean albumFound = album != null && album.length() > 0;
                boolean yearFound = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album and year is
                // non-empty, and the parts inside are joined with ", " in that order.
                if(artistFound || albumFound || yearFound) {
                    tempText = tempText + " (";
                    if(artistFound) {
                        tempText = tempText + artist;
                        if(albumFound) {
                            tempText = tempText + ", " + album;
                        }

                        if(yearFound) {
                            tempText = tempText + ", " + year;
                        }
                    } else if(albumFound) {
                        tempText = tempText + album;
                        if(yearFound) {
                            tempText = tempText + ", " + year;
                        }
                    } else if(yearFound) {
                        tempText = tempText + year;
                    }

                    tempText = tempText + ")";
                }

                // The URL follows the title part after one space, and only for items whose
                // hasWebUrl is true.
                if(item.hasWebUrl()) {
                    if(tempText.length() > 0) {
                        tempText = tempText + " ";
                    }

                    tempText = tempText + item.url;
                }
            } else {
                String url = item.url;
                if(url != null && url.length() > 0) {
                    tempText = item.url;
                }
            }
        }

        // An empty result, for a null item or one with neither title nor URL, is returned as ""
        // without wrapping; the callers then fall back to the app name.
        return tempText.length() > 0 ? this.getString(com.mivorio.dev821064.app954568.R.string.listening_to, new Object[]{tempText}) : "";
    }

    private void checkStoragePermissionThenSet(int toolbar, int item) {
        // The request is stored first, because the dialog listener and onRequestPermissionsResult
        // finish it later from these fields.
        this.pendingType = toolbar;
        this.pendingTrack = item;
        // Any value other than 0, PackageManager.PERMISSION_GRANTED, means the storage permission
        // is missing.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, the user first sees an explaining
            // dialog; otherwise the permission is requested directly.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showChoiceDialog(this.getString(com.mivorio.dev821064.app954568.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // -2 is the negative button, Cancel, which drops the request.
                            case -2:
                                Audio516211.this.pendingType = -1;
                                Audio516211.this.pendingTrack = -1;
                                return;
                            // -1 is the positive button, OK; pendingType serves as the request
                            // code, so onRequestPermissionsResult maps 1, 2 or 3 back to the sound
                            // type.
                            case -1:
                                ActivityCompat.requestPermissions(Audio516211.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio516211.this.pendingType);
                                return;
                            // Any other button also drops the request.
                            default:
                                Audio516211.this.pendingType = -1;
                                Audio516211.this.pendingTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog drops the request just as the Cancel button does.
                        Audio516211.this.pendingType = -1;
                        Audio516211.this.pendingTrack = -1;
                    }
                });
            } else {
                // The request code is the menu group, 1, 2 or 3, which onRequestPermissionsResult
                // switches on.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, toolbar);
            }

        } else {
            // Permission already held: the menu group maps to the sound type passed to
            // setItemAsSound, 1 to 1, 2 to 2 and 3 to 4; for example the alarm entry, group 3,
            // sets type 4.
            switch(toolbar) {
                case 1:
                    this.setItemAsSound(item, 1);
                    break;
                case 2:
                    this.setItemAsSound(item, 2);
                    break;
                case 3:
                    this.setItemAsSound(item, 4);
                    break;
                default:
                    break;
            }

            // The request ran at once, so nothing stays pending.
            this.pendingType = -1;
            this.pendingTrack = -1;
        }
    }

    private void loadPlaylist(long ageMs) {
        // Asks the playlist manager to load this screen's saved JSON list, passing ageMs as the
        // maximum age extra; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast to PlaylistManagerReceiver, and the latter leads to expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516211.PlaylistManager.action.LOAD", null, this, Audio516211_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516211_playlist.json");
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMs);
        this.startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        // The fetch is over, so its task and item are cleared at once; the dialog work is posted
        // to the handler created with the activity.
        this.metadataTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog, id 3, is removed before the info dialog, id 2, is
                    // shown.
                    Audio516211.this.removeDialog(3);
                    String title;
                    String status;
                    // Only the very instance returned by TrackInfo2.empty() means there is no
                    // stream status. The comparison is by reference.
                    if(result != null && result != TrackInfo2.empty()) {
                        String temp = System.getProperty("line.separator");
                        // A non-empty song title goes below the item title after a blank line; for
                        // item "Radio" and song "Tune" the title reads Radio, an empty line, then
                        // Tune.
                        if(result.getSongTitle().length() > 0) {
                            title = item.title + temp + temp + result.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // Five lines joined by the line separator: online or offline, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, each
                        // formatted from its string resource.
                        status = Audio516211.this.getString(result.online != 0?com.mivorio.dev821064.app954568.R.string.metadata_status_online:com.mivorio.dev821064.app954568.R.string.metadata_status_offline) + temp + Audio516211.this.getString(com.mivorio.dev821064.app954568.R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + temp + Audio516211.this.getString(com.mivorio.dev821064.app954568.R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + temp + Audio516211.this.getString(com.mivorio.dev821064.app954568.R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + temp + Audio516211.this.getString(com.mivorio.dev821064.app954568.R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    } else {
                        title = item.title;
                        status = "";
                    }

                    Audio516211.this.trackInfoTitle = title;
                    Audio516211.this.trackInfoShoutcast = status;
                    // Streams carry no artist, album or year here, and the empty values make
                    // onPrepareDialog hide those sections.
                    Audio516211.this.trackInfoArtist = "";
                    Audio516211.this.trackInfoAlbum = "";
                    Audio516211.this.trackInfoYear = "";
                    Audio516211.this.trackInfoDescription = item.description;
                    Audio516211.this.trackInfoScrollY = 0;
                    Audio516211.this.trackInfoShowing = true;
                    // showDialog(2) makes onPrepareDialog fill the dialog from the fields just
                    // set.
                    Audio516211.this.showDialog(2);
                    Audio516211.this.isDifferentFromLastHtml(item.url);
                }
            });
        }

    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if(this.playlist != null) {
            // The mode is stored on this screen's list, which is shuffled when the mode is
            // SHUFFLE.
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled on its own only when this screen has no list or the
            // two lists do not share their order according to sharesOrderWith.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.sharesOrderWith(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        // Persisted under PLAYLIST_MODE, which getShuffleMode reads first; commit writes
        // synchronously before returning.
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options menu passes null, so only the toolbar toggle shows a toast.
        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleMode = (ImageButton)this.findViewById(com.mivorio.dev821064.app954568.R.id.indicator_shuffle);
        if(shuffleMode != null) {
            // SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other
            // mode reset the shuffle drawable and tint it inactive.
            switch(mode) {
                case SEQUENTIAL:
                    shuffleMode.setImageDrawable(this.getResources().getDrawable(com.mivorio.dev821064.app954568.R.drawable.ic_shuffle_black_24dp));
                    shuffleMode.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleMode.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleMode.setImageDrawable(this.getResources().getDrawable(com.mivorio.dev821064.app954568.R.drawable.ic_shuffle_black_24dp));
                    shuffleMode.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if(this.audioService != null) {
            // The service takes the mode through its setter, while this screen's list stores it on
            // its field, so both carry the new mode.
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // Persisted under REPEAT_MODE for getRepeatMode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatMode = (ImageView)this.findViewById(com.mivorio.dev821064.app954568.R.id.indicator_repeat);
        if(repeatMode != null) {
            // OFF shows the repeat drawable inactive, ONE_TRACK the repeat-one drawable active,
            // and ALL_TRACKS the repeat drawable active.
            switch(mode) {
                case OFF:
                    repeatMode.setImageDrawable(this.getResources().getDrawable(com.mivorio.dev821064.app954568.R.drawable.ic_repeat_black_24dp));
                    repeatMode.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatMode.setImageDrawable(this.getResources().getDrawable(com.mivorio.dev821064.app954568.R.drawable.ic_repeat_one_black_24dp));
                    repeatMode.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatMode.setImageDrawable(this.getResources().getDrawable(com.mivorio.dev821064.app954568.R.drawable.ic_repeat_black_24dp));
                    repeatMode.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev821064.app954568.R.attr.colorPrimary));
                    repeatMode.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatMode.setImageDrawable(this.getResources().getDrawable(com.mivorio.dev821064.app954568.R.drawable.ic_repeat_black_24dp));
                    repeatMode.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument;
        // cancelling the dialog goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when the state is playing and the service plays this list. Another
     * list's playback leaves the play button visible. Only one button takes space.
     */
    private void updatePlayPauseButtons(boolean state) {
        boolean playing = state && this.isPlayingThisPlaylist();
        // The buttons are looked up once and cached in their fields.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.mivorio.dev821064.app954568.R.id.play);
        }

        if(this.playButton != null) {
            if(playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.mivorio.dev821064.app954568.R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private boolean isCachedFilePresent(String fileName) {
        // False while the cache service is unbound or the name is null or empty; otherwise the
        // file at the service's cache path for that name is checked on disk.
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    private boolean isDifferentFromLastHtml(String htmlString) {
        // A null URL counts as not different, so onPrepareDialog then shows the item's own data
        // without a fetch.
        return htmlString != null && !htmlString.equals(this.lastBadHtml);
    }

    private void checkWriteSettingsPermission(int toolbar, int item) {
        // Stored before the dialog, since the answer arrives later in onActivityResult.
        this.pendingType = toolbar;
        this.pendingTrack = item;
        this.showChoiceDialog(this.getString(com.mivorio.dev821064.app954568.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    // Cancel drops the request.
                    case -2:
                        Audio516211.this.pendingType = -1;
                        Audio516211.this.pendingTrack = -1;
                        return;
                    case -1:
                        // OK opens the system screen where the user lets this app write settings;
                        // request code 50 brings the result back to onActivityResult, which goes
                        // on to the storage permission step.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev821064.app954568"));
                        Audio516211.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio516211.this.pendingType = -1;
                        Audio516211.this.pendingTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio516211.this.pendingType = -1;
                Audio516211.this.pendingTrack = -1;
            }
        });
    }

    // Points the service at the loaded playlist, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // A service without a list simply takes the new one at the handover below.
            if(servicePlaylist != null) {
                // Playlist.refreshState runs before the comparisons below.
                Playlist.refreshState();
                // Callers assign the new list to this.playlist before calling, so this compares
                // the service's list with the new one; when isEqualTo holds, no index matching is
                // needed.
                if(!servicePlaylist.isEqualTo((Object)this.playlist)) {
                    // A service list that fails isSameAs belongs elsewhere; the method returns and
                    // the service keeps its list.
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is kept when it points at the service's current
                    // item; otherwise the new list is searched for that item, first by item, then
                    // by URL. Example: the service plays item X at index 3 and the new list holds
                    // X at 5, so index 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if(current != null) {
                            index = newPlaylist.indexOf(current);
                            if(index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, from no current item or no match, leaves the new list's
                    // index as it was.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state, so the rows show it as playing
                // or paused.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }

            // Reached both with and without a previous service list; the resume position is reset
            // on each handover.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    private void showToast(final String message) {
        // Null or empty messages are ignored.
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                // The toast is created with empty text once; later calls only change its text and
                // show it again.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void applyThemeColors(int accentOverride) {
        // -1 means no override: the active color becomes the contrast color of the toolbar theme's
        // color, or stays as it was when the theme attribute resolves to 0.
        if(accentOverride == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, com.mivorio.dev821064.app954568.R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                this.activeColor = ThemeUtils.contrastColor(ThemeUtils.getThemeColor(this, toolbarThemeId));
            }
        } else {
            this.activeColor = accentOverride;
        }

        // Without a toolbar theme the inactive color equals the active one; with one it is a blend
        // of the theme color and the active color.
        this.inactiveColor = this.activeColor;
        int toolbarThemeId1 = ThemeUtils.resolveResourceId(this, com.mivorio.dev821064.app954568.R.attr.toolbar_theme);
        if(toolbarThemeId1 != 0) {
            this.inactiveColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, toolbarThemeId1), this.activeColor);
        }

        // Play, pause, previous and next, the title and both time labels take the active color.
        ImageView playIcon = (ImageView)this.findViewById(com.mivorio.dev821064.app954568.R.id.play);
        if(playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)this.findViewById(com.mivorio.dev821064.app954568.R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(com.mivorio.dev821064.app954568.R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView currentTime = (TextView)this.findViewById(com.mivorio.dev821064.app954568.R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }

        ImageView prevIcon = (ImageView)this.findViewById(com.mivorio.dev821064.app954568.R.id.prev);
        if(prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)this.findViewById(com.mivorio.dev821064.app954568.R.id.next);
        if(nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start out inactive; updateShuffleIcon and updateRepeatIcon retint
        // them by mode.
        ImageView shuffleMode = (ImageView)this.findViewById(com.mivorio.dev821064.app954568.R.id.indicator_shuffle);
        if(shuffleMode != null) {
            shuffleMode.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatMode = (ImageView)this.findViewById(com.mivorio.dev821064.app954568.R.id.indicator_repeat);
        if(repeatMode != null) {
            repeatMode.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)this.findViewById(com.mivorio.dev821064.app954568.R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }

    }

    /**
     * Needs mounted external storage. Live streams are refused, and so are ringtones on devices
     * without telephony. The accepted type (1, 2 or 4) goes to SetRingtoneService with the item
     * and the playlist folder.
     */
    private void setItemAsSound(int index, int type) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves the item null, which ends in the could-not-get-item
                // toast.
                if(this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if(item != null) {
                    // Live streams are refused for every type before the telephony check, which
                    // applies only to ringtones, type 1.
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(com.mivorio.dev821064.app954568.R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if(!this.isPhoneCapable() && type == 1) {
                        Toast.makeText(this, com.mivorio.dev821064.app954568.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist's audio folder and the type; its
                        // result arrives as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev821064.app954568.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev821064.app954568.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(com.mivorio.dev821064.app954568.R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTimeText(String timeText) {
        // The label is looked up on first use and cached; nothing happens when the layout has
        // none.
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(com.mivorio.dev821064.app954568.R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }

    }

    private void playTrackAt(int trackIndex) {
        // The list's current index moves even when nothing is played below.
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The item is taken from the adapter, so without an adapter, an item or a bound service
        // the call only moves the current index.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        if(item != null && this.audioService != null) {
            // The service gets this list, a zero resume position and continuous playback turned
            // off before the play request.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setContinuePlayback(false);
            // startService delivers the play request with the track index to the service's own
            // class.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes updatePlaybackUi take the service's now-playing
            // text for the new track.
            this.titleView = null;
            // When not yet bound, the same intent is used to bind, and onServiceConnected then
            // refreshes the controls.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                // serviceBinding stops onStart from sending a second
                // bind request before onServiceConnected arrives.
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound, so the controls are refreshed at once.
                this.updatePlaybackUi();
            }

        }
    }

    private void setCurrentTimeText(String timeText) {
        // Looked up on first use and cached, like the total time label.
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(com.mivorio.dev821064.app954568.R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    private String getSoundTypeName(int type) {
        int nameId;
        // Maps the sound types 1, 2 and 4 used by setItemAsSound to their names; any other type
        // throws IllegalArgumentException.
        if(type != 4) {
            switch(type) {
                case 1:
                    nameId = com.mivorio.dev821064.app954568.R.string.ringtone;
                    break;
                case 2:
                    nameId = com.mivorio.dev821064.app954568.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameId = com.mivorio.dev821064.app954568.R.string.alarm_sound;
        }

        return this.getString(nameId);
    }

    private void setTrackTitleText(String titleText) {
        // The text goes to statusText before the view lookup, so saved state and comparisons see
        // it even without a title view.
        this.statusText = titleText;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(com.mivorio.dev821064.app954568.R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(titleText);
        }

    }

    private void expandPlaylist() {
        // The intent targets the application context, with the EXPAND action of this screen's
        // playlist manager.
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516211.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio516211_PlaylistManager.class);
        // The expander starts a list with this screen's asset prefix, automatic source, the
        // persisted modes and this class as owner; it is published through setCurrentPlaylist
        // before the service is started.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.prefix = "Audio516211/playlist_954568_821064_516211";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio516211_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager receives resource ids, not contents: track files, titles, descriptions and
        // types, plus the file name to save to once expanding is done.
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev821064.app954568.R.array.Audio516211_track_files);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev821064.app954568.R.array.Audio516211_track_titles);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev821064.app954568.R.array.Audio516211_track_descriptions);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev821064.app954568.R.array.Audio516211_track_types);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516211_playlist.json");
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver, or until onStop.
        this.startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            // The adapter is created on the first call, with this screen as its three listeners
            // and the row layout; later calls only swap its playlist.
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.mivorio.dev821064.app954568.R.layout.audio_list_row_audio516211));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Scrolls back to the first fully visible row that savePlaylistPosition saved under
            // listIndex, or 0 when nothing was saved.
            SharedPreferences newIndex = this.getPreferences(0);
            if(newIndex != null) {
                int newIndex1 = newIndex.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(newIndex1);
                }
            }

            // Without a list or a bound service a pending autoplay waits, and onServiceConnected
            // consumes it later.
            if(this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist;
                if(this.autoPlayTrack >= 0) {
                    isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // Autoplay starts only when the service is stopped, or paused on another list;
                    // a service that is playing, or paused on this list, is left alone and the
                    // request is dropped. Example: paused on this same list means autoPlayTrack is
                    // cleared without playing.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else if(this.pendingAutoPlay) {
                    isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrackAt(0);
                    }
                } else {
                    // No autoplay request, so there is nothing to clear.
                    return;
                }

                this.pendingAutoPlay = false;
            }

        }
    }

    private SharedPreferences getPrefs() {
        // A private preferences file named after the audio activity holds the shuffle and repeat
        // modes; the list position goes to the activity's own getPreferences file instead.
        return this.getSharedPreferences("com.mivorio.dev821064.app954568.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if(prefs != null) {
            // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
            // RepeatMode, and it does not return null, so the fallbacks below are reached only
            // when getPrefs returns null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if(prefs != null) {
            // As in getRepeatMode, the stored name decides, with SEQUENTIAL when nothing is
            // stored; the fallbacks apply only when getPrefs returns null.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaylistPosition() {
        if(this.layoutManager != null) {
            // The first fully visible row is saved; -1, when no row is fully visible, is stored as
            // 0.
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", pos);
                    // The player state name and current index are stored next to it when a list
                    // exists.
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds a list that isSameAs this screen's, whether or not audio is
        // playing; most controls use it to choose between the service and the local list.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 writing settings needs no runtime grant, so this reports true there.
        return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
    }

    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as phone capable; otherwise only PHONE_TYPE_NONE, 0,
        // makes it false.
        TelephonyManager telephony = (TelephonyManager)this.getSystemService("phone");
        return telephony == null || telephony.getPhoneType() != 0;
    }

    private void startRefreshSpinner() {
        // With the menu item present, its action view expands now and nothing is remembered;
        // without it, refreshSpinning keeps the request for onCreateOptionsMenu.
        boolean spin = false;
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        } else {
            spin = true;
        }

        this.refreshSpinning = spin;
    }

    private void stopRefreshSpinner() {
        // Collapses the action view when the item exists and clears any remembered request.
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshSpinning = false;
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call, since onStop clears the field.
        this.seekBar = (SeekBar)this.findViewById(com.mivorio.dev821064.app954568.R.id.seekbar);
        if(this.seekBar != null) {
            // The live state is shown only when the service holds this screen's list; otherwise
            // the else branch resets the controls to the idle look.
            if(this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                // Position and duration are read only from a prepared player; before that the bar
                // sits at 0.
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced by the service's text only when no title view is
                    // cached, no text is set or it shows no_track, so text pushed by broadcasts is
                    // kept.
                    if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(com.mivorio.dev821064.app954568.R.string.no_track))) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    int seekPosition = this.audioService.getPosition();
                    String timeText;
                    // A position of -1 is shown as 0 and 0:00; the duration label follows the same
                    // rule.
                    if(seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTimeText(timeText);
                    int playTime = this.audioService.getDuration();
                    String durationText;
                    if(playTime != -1) {
                        durationText = TimeFormatter.format(playTime);
                    } else {
                        durationText = "0:00";
                    }

                    this.setTotalTimeText(durationText);
                    // The once-a-second progress loop starts here while the service plays.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service plays this list;
                        // the time label follows the thumb in either case.
                        if(fromUser && Audio516211.this.audioService != null) {
                            if(Audio516211.this.isPlayingThisPlaylist()) {
                                Audio516211.this.audioService.seekTo(progress);
                            }

                            Audio516211.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }
                });
                // audioService is non-null here, since isPlayingThisPlaylist checked it.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Idle look: a disabled bar at 0, the play button, zero times, the no_track title
                // and no blinking; the rows are then redrawn to match.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitleText(this.getString(com.mivorio.dev821064.app954568.R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    private void savePlaylistToService() {
        // Publishes this list through setCurrentPlaylist and asks the manager to save it to the
        // screen's JSON file; PlaylistManagerReceiver ignores the PLAYLIST_SAVED answer, and
        // failures arrive as an ERROR broadcast.
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516211.PlaylistManager.action.SAVE", null, this, Audio516211_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516211_playlist.json");
        Audio516211_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void stopBlinking() {
        // Needs the time label to have been looked up; afterwards the label is visible, whatever
        // the last blink tick left.
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public final void onPlaylistItemClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if(index < 0) {
            return;
        }

        this.playTrackAt(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onPlaylistItemContextMenu(ContextMenu menu, int index) {
        // Entries carry the row index as item id and the action as group id, 6 for info, 1
        // ringtone, 2 notification, 3 alarm and 4 share; onContextItemSelected reads both back.
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, com.mivorio.dev821064.app954568.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev821064.app954568.R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setItemAsSound.
            if(this.ringtoneAllowed && this.isPhoneCapable()) {
                menu.add(1, index, 0, com.mivorio.dev821064.app954568.R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, index, 0, com.mivorio.dev821064.app954568.R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, index, 0, com.mivorio.dev821064.app954568.R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, index, 0, com.mivorio.dev821064.app954568.R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.mivorio.dev821064.app954568.R.string.Audio516211_activity_title);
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
        // The parent screen class names come from a resource array.
        return this.getResources().getStringArray(com.mivorio.dev821064.app954568.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Decided by the shared static parentChecker with the string "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen opened by
        // checkWriteSettingsPermission.
        if(requestCode == 50) {
            // Granted: a pending request goes on to the storage permission step, which may ask
            // again or set the sound right away. Refused: the request is dropped.
            if(this.canWriteSettings()) {
                if(this.pendingType != -1 && this.pendingTrack != -1) {
                    this.checkStoragePermissionThenSet(this.pendingType, this.pendingTrack);
                }
            } else {
                this.pendingType = -1;
                this.pendingTrack = -1;
            }
        }

        // The base class sees every result, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            Intent controlIntent;
            if(id == com.mivorio.dev821064.app954568.R.id.play) {
                // Play needs the bound service; without it the tap does nothing.
                if(this.audioService != null) {
                    // The service is given this screen's list each time, then told to play its
                    // current track, or track 0 when there is no list, with player type 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    controlIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    controlIntent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    controlIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                    this.startService(controlIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == com.mivorio.dev821064.app954568.R.id.pause) {
                if(this.audioService != null) {
                    controlIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(controlIntent);
                }
            } else if(id == com.mivorio.dev821064.app954568.R.id.stop) {
                if(this.audioService != null) {
                    controlIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(controlIntent);
                }
            } else if(id == com.mivorio.dev821064.app954568.R.id.prev) {
                // When the service plays this list, previous and next go to the service; otherwise
                // only the local selection moves and the rows are redrawn, with no sound.
                if(this.isPlayingThisPlaylist()) {
                    controlIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(controlIntent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter intent1 = this.recyclerView.getAdapter();
                    if(intent1 != null) {
                        intent1.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev821064.app954568.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == com.mivorio.dev821064.app954568.R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    controlIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(controlIntent);
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter intent2 = this.recyclerView.getAdapter();
                    if(intent2 != null) {
                        intent2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev821064.app954568.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == com.mivorio.dev821064.app954568.R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the persisted mode, and
                // shows a toast.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.mivorio.dev821064.app954568.R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.mivorio.dev821064.app954568.R.string.audio_shuffle_is_off));
                }
            } else if(id == com.mivorio.dev821064.app954568.R.id.indicator_repeat) {
                Playlist.RepeatMode byName = this.getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
                // toast.
                switch(byName) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.mivorio.dev821064.app954568.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.mivorio.dev821064.app954568.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.mivorio.dev821064.app954568.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set when the menu was built; -1 is not a row and goes to
        // the base class.
        int index = item.getItemId();
        if(index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info: the item is kept in pendingItem and the progress dialog opens;
        // onPrepareDialog then starts the fetch.
        if(groupId == 6) {
            if(this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(index);
                if(infoItem != null) {
                    infoItem.type.isLiveStream();
                    this.pendingItem = infoItem;
                    this.showDialog(3);
                }
            }

            return true;
        }

        outer:
        switch(groupId) {
            // Sound entries: the write settings grant comes first where it is missing, then the
            // storage permission; a granted request ends in setItemAsSound.
            case 1:
                if(this.ringtoneAllowed) {
                    if(this.canWriteSettings()) {
                        this.checkStoragePermissionThenSet(1, index);
                    } else {
                        this.checkWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if(this.notificationAllowed) {
                    if(this.canWriteSettings()) {
                        this.checkStoragePermissionThenSet(2, index);
                    } else {
                        this.checkWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if(this.alarmAllowed) {
                    if(this.canWriteSettings()) {
                        this.checkStoragePermissionThenSet(3, index);
                    } else {
                        this.checkWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Share sends plain text through ACTION_SEND; an item with neither title nor URL gives
            // empty text, which is replaced by the listening_to text with the app name.
            case 4:
                if(this.shareAllowed) {
                    Intent intent = null;
                    if(this.playlist != null) {
                        AudioItem title = this.playlist.getItem(index);
                        if(title != null) {
                            String text = this.getListeningText(title);
                            if(text.length() == 0) {
                                text = this.getString(com.mivorio.dev821064.app954568.R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.accentColor)});
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, com.mivorio.dev821064.app954568.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev821064.app954568.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            default:
                switch(groupId) {
                    // Download then play: a play request for AudioService is prepared as a
                    // PendingIntent and handed to the cache download with autoplay set.
                    case 11:
                        if(this.playlist != null) {
                            AudioItem eventLabel = this.playlist.getItem(index);
                            if(eventLabel != null && eventLabel.isCacheable() && !eventLabel.type.isLiveStream()) {
                                // Each PendingIntent gets a new request code from IdGenerator,
                                // since PendingIntents that differ only in their extras would
                                // otherwise match and be reused.
                                int requestCode = IdGenerator.next();
                                Playlist playlistForService = this.playlist;
                                String title1 = eventLabel.title;
                                Intent serviceIntent = new Intent("com.mivorio.dev821064.app954568.audio.action.PLAY", null, this, AudioService.class);
                                serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", index);
                                serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                                // The play intent names the list by id and manager prefix, carries
                                // the title when there is one, and includes a PendingIntent that
                                // reloads this screen's playlist file.
                                if(playlistForService != null) {
                                    serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_ID", playlistForService.id);
                                }

                                serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX", Audio516211_PlaylistManager.getActionPrefix());
                                if(title1 != null && !title1.isEmpty()) {
                                    serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.TITLE", title1);
                                }

                                Intent loadIntent = Audio516211_PlaylistManager.createLoadIntent(this, "Audio516211_playlist.json");
                                serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent serviceIntentInPros = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                                // A null PendingIntent ends with an error toast; the event still
                                // counts as handled.
                                if(serviceIntentInPros == null) {
                                    Toast.makeText(this, com.mivorio.dev821064.app954568.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent carries the same URL and autoplay
                                // intent to the service.
                                if(this.cacheService != null) {
                                    this.cacheService.download(eventLabel.url, false, true, serviceIntentInPros);
                                } else {
                                    Intent audioCacheService = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    audioCacheService.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", eventLabel.url);
                                    audioCacheService.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", true);
                                    audioCacheService.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT", serviceIntentInPros);
                                    this.startService(audioCacheService);
                                }
                                // This break leaves only the inner switch, so the lines after it
                                // run and return true; break outer instead skips to the final
                                // return true.
                                break;
                            }
                        }
                        // Reached when the list or item does not qualify; the event still counts
                        // as handled.
                        break outer;
                    case 12:
                        // Download only, with autoplay off, for cacheable items that are not live
                        // streams.
                        if(this.playlist != null) {
                            AudioItem eventAction1 = this.playlist.getItem(index);
                            if(eventAction1 != null && eventAction1.isCacheable() && !eventAction1.type.isLiveStream()) {
                                if(this.cacheService != null) {
                                    this.cacheService.download(eventAction1.url);
                                    return true;
                                }

                                Intent eventLabel1 = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                eventLabel1.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", eventAction1.url);
                                eventLabel1.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);
                                this.startService(eventLabel1);
                                return true;
                            }
                        }
                        break outer;
                    case 13:
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if(this.playlist != null && this.cacheService != null) {
                            AudioItem eventAction2 = this.playlist.getItem(index);
                            if(eventAction2 != null) {
                                this.cacheService.cancelDownload(eventAction2.url);
                                return true;
                            }
                        }
                        break outer;
                    case 14:
                    // Both group ids play the row, then fall to the tail of the outer case, which
                    // returns true.
                    case 15:
                        this.playTrackAt(index);
                        break;
                    case 16:
                        // Pause and stop act only on the row that is the current track of the list
                        // the service plays.
                        if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setContinuePlayback(false);
                            Intent scIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(scIntent);
                            return true;
                        }
                        break outer;
                    case 17:
                        if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setContinuePlayback(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                            return true;
                        }
                        break outer;
                    case 18:
                        // Restart: the current track of the service's list seeks to 0 and its
                        // stored progress is zeroed; any other row only has its stored progress
                        // zeroed, which needs the cache service.
                        if(this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                this.audioService.resumePosition = 0;
                                this.audioService.setContinuePlayback(false);
                                this.audioService.seekTo(0);
                                if(this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getItemKey(index), 0);
                                }

                                changed = true;
                            } else if(this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getItemKey(index), 0);
                                changed = true;
                            }

                            if(changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break outer;
                    // Delete the cached file, directly or through a DELETE intent when the cache
                    // service is not bound.
                    case 19:
                        if(this.playlist != null) {
                            AudioItem eventAction3 = this.playlist.getItem(index);
                            if(eventAction3 != null) {
                                if(this.cacheService != null) {
                                    this.cacheService.deleteCache(eventAction3.url);
                                    return true;
                                }

                                Intent eventLabel2 = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                eventLabel2.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", eventAction3.url);
                                this.startService(eventLabel2);
                                return true;
                            }
                        }
                        break outer;
                    // Any other group goes to the base class.
                    default:
                        return super.onContextItemSelected(item);
                }

                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
        }

        // Every break outer ends here, so those cases report the event as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts from the services arrive through this manager; onStart registers the
        // receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.mivorio.dev821064.app954568.R.string.Audio516211_activity_title);

        // The controls layout is inflated into the ViewStub; -1 is View.NO_ID, so the inflated
        // root keeps the id from its own layout. The stub is hidden when inflation yields nothing.
        ViewStub mainScrollView = (ViewStub)this.findViewById(com.mivorio.dev821064.app954568.R.id.music_controls);
        if(mainScrollView != null) {
            mainScrollView.setLayoutResource(com.mivorio.dev821064.app954568.R.layout.music_controls);
            mainScrollView.setInflatedId(-1);
            if(mainScrollView.inflate() == null) {
                mainScrollView.setVisibility(View.GONE);
            }
        }

        // Each control gets this activity as click listener; controls absent from the layout are
        // skipped.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.mivorio.dev821064.app954568.R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.mivorio.dev821064.app954568.R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevBtn = (ImageButton)this.findViewById(com.mivorio.dev821064.app954568.R.id.prev);
        if(prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }

        ImageButton nextBtn = (ImageButton)this.findViewById(com.mivorio.dev821064.app954568.R.id.next);
        if(nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }

        ImageButton shuffleMode = (ImageButton)this.findViewById(com.mivorio.dev821064.app954568.R.id.indicator_shuffle);
        if(shuffleMode != null) {
            shuffleMode.setOnClickListener(this);
        }

        ImageButton repeatMode = (ImageButton)this.findViewById(com.mivorio.dev821064.app954568.R.id.indicator_repeat);
        if(repeatMode != null) {
            repeatMode.setOnClickListener(this);
        }

        // The list uses a fixed size and a vertical LinearLayoutManager, which
        // savePlaylistPosition and refreshPlaylistView use for the scroll position.
        this.recyclerView = (RecyclerView)this.findViewById(com.mivorio.dev821064.app954568.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // accentColor is replaced only while it still holds -1.
        if(this.accentColor == -1) {
            this.accentColor = AppInfo.getAppNameResId(this);
        }

        boolean mainScrollView4 = false;
        // Restoring after recreation: a pending fetch counts like an open dialog for the age
        // chosen below, and the saved title is put back on screen.
        if(savedInstanceState != null) {
            mainScrollView4 = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = mainScrollView4;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                mainScrollView4 = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // The autoplay request is read only on a fresh start, so recreation does not start the
        // track again.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // While the manager is not loading, an expandable list is loaded through the manager and
        // the refresh item is kept; otherwise the list is built in memory from the resource arrays
        // and shown at once.
        if(!Audio516211_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.resourcesLoaded(this, com.mivorio.dev821064.app954568.R.array.Audio516211_track_types, com.mivorio.dev821064.app954568.R.array.Audio516211_track_files);
            if(this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 ms is one day. The age is one day on a normal start and 0 when the
                // track info dialog was showing or a fetch was pending; for example, rotating with
                // the dialog open reloads with age 0.
                long mainScrollView6 = !this.trackInfoShowing && !mainScrollView4?86400000L:0L;
                this.loadPlaylist(mainScrollView6);
            } else {
                Playlist.PlaylistExpander mainScrollView7 = new Playlist.PlaylistExpander(this);
                mainScrollView7.prefix = "Audio516211/playlist_954568_821064_516211";
                // fromResources returns the expander to build from; the modes and owner are set on
                // it afterwards, before build.
                mainScrollView7 = mainScrollView7.fromResources(this, com.mivorio.dev821064.app954568.R.array.Audio516211_track_files, com.mivorio.dev821064.app954568.R.array.Audio516211_track_titles, com.mivorio.dev821064.app954568.R.array.Audio516211_track_descriptions, com.mivorio.dev821064.app954568.R.array.Audio516211_track_types);
                mainScrollView7.source = Playlist.PlaylistSource.AUTOMATIC;
                mainScrollView7.shuffleMode = this.getShuffleMode();
                mainScrollView7.repeatMode = this.getRepeatMode();
                mainScrollView7.ownerClassName = this.getClass().getName();
                this.playlist = mainScrollView7.build();
                this.refreshPlaylistView();
            }
        } else {
            // The manager is already loading, as when the screen is recreated mid-load, and its
            // broadcast will deliver the list. On a fresh start the expandable and refresh flags
            // are computed here, and a running expansion restarts the spinner.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.resourcesLoaded(this, com.mivorio.dev821064.app954568.R.array.Audio516211_track_types, com.mivorio.dev821064.app954568.R.array.Audio516211_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if(Audio516211_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // The hardware volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(com.mivorio.dev821064.app954568.R.id.contentAdLayout));
        // The window service gives the default display, whose rotation is kept in the rotation
        // field.
        Display mainScrollView8 = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(mainScrollView8 != null) {
            this.rotation = mainScrollView8.getRotation();
        }

        // -1 derives the active color from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev821064.app954568.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.mivorio.dev821064.app954568.R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK clears trackInfoShowing, and so does cancelling below.
                        Audio516211.this.trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        Audio516211.this.trackInfoShowing = false;
                    }
                }).create();
            case 3:
                // An indeterminate progress dialog shown while the fetch started by
                // onPrepareDialog runs.
                ProgressDialog vlcDesktop = new ProgressDialog(this);
                vlcDesktop.setMessage(this.getString(com.mivorio.dev821064.app954568.R.string.getting_track_info));
                vlcDesktop.setIndeterminate(true);
                vlcDesktop.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task with interruption, closes any asset
                        // descriptor, clears the fetch state and removes the dialog, so the next
                        // showDialog(3) creates a fresh one.
                        if(Audio516211.this.metadataTask != null) {
                            Audio516211.this.metadataTask.cancel(true);
                            if(Audio516211.this.metadataFd != null) {
                                try {
                                    Audio516211.this.metadataFd.close();
                                } catch (IOException e) {
                                    // already closed
                                }
                                Audio516211.this.metadataFd = null;
                            }
                            Audio516211.this.metadataTask = null;
                            Audio516211.this.pendingItem = null;
                            Audio516211.this.removeDialog(3);
                        }

                    }
                });
                return vlcDesktop;
            default:
                // Other ids go to the base class.
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.mivorio.dev821064.app954568.R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        // With shareVisible the share item shows as an action, 2 being
        // MenuItem.SHOW_AS_ACTION_ALWAYS, with its icon; otherwise it is removed.
        if(this.shareVisible) {
            shareItem = menu.findItem(com.mivorio.dev821064.app954568.R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(com.mivorio.dev821064.app954568.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev821064.app954568.R.id.share);
        }

        // The refresh item is kept only when refreshNeeded, and a spinner request remembered
        // before the menu existed is replayed.
        if(this.refreshNeeded) {
            this.refreshItem = menu.findItem(com.mivorio.dev821064.app954568.R.id.refresh);
            if(this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(com.mivorio.dev821064.app954568.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(com.mivorio.dev821064.app954568.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled, and the pending item and service reference are dropped.
        if(this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        switch(item.getItemId()) {
            case com.mivorio.dev821064.app954568.R.id.stop:
                // Stop goes to the service when bound; the item counts as handled either way.
                if(this.audioService != null) {
                    Intent event = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(event);
                }

                done = true;
                break;
            case com.mivorio.dev821064.app954568.R.id.goto_current_track:
                // This item shows the no_current_track toast in every case.
                Toast.makeText(this, com.mivorio.dev821064.app954568.R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            case com.mivorio.dev821064.app954568.R.id.share:
                String label = "";
                // With a prepared player the text is the listening_to form of the service's
                // now-playing text, unless that is empty or no_track, followed by the current
                // item's web URL. Otherwise the list's current item goes through getListeningText.
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if(currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(com.mivorio.dev821064.app954568.R.string.no_track))) {
                        label = this.getString(com.mivorio.dev821064.app954568.R.string.listening_to, new Object[]{currentTitle});
                    }

                    AudioItem track = this.audioService.getCurrentItem();
                    if(track != null && track.hasWebUrl()) {
                        if(label.length() > 0) {
                            label = label + " ";
                        }

                        label = label + track.url;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    label = this.getListeningText(this.playlist.getCurrentItem());
                }

                // Text that is still empty falls back to listening_to with the app name.
                if(label.length() == 0) {
                    label = this.getString(com.mivorio.dev821064.app954568.R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.accentColor)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", label);
                this.startActivity(shareIntent);
                done = true;
                break;
            case com.mivorio.dev821064.app954568.R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                done = true;
                break;
            case com.mivorio.dev821064.app954568.R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                done = true;
                break;
            case com.mivorio.dev821064.app954568.R.id.repeat_mode_single:
                // The repeat items need a list; without one done stays false and the base class
                // gets the item.
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case com.mivorio.dev821064.app954568.R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            case com.mivorio.dev821064.app954568.R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case com.mivorio.dev821064.app954568.R.id.refresh:
                // Refresh saves the scroll position first, so refreshPlaylistView returns to it
                // when the expanded list arrives.
                this.savePlaylistPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                done = true;
                break;
            default:
                done = false;
        }

        // Unhandled items go to the base class.
        return done?true:(super.onOptionsItemSelected(item)?true:false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved each time the screen is paused.
        this.savePlaylistPosition();
        this.paused = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called before every showing of a managed dialog, so id 3 starts a new fetch each time it
        // is shown.
        super.onPrepareDialog(id, dialog);
        View iconView;
        TextView tv;
        if(id == 2) {
            // Filled only while the dialog is meant to be up and its view exists.
            if(this.trackInfoShowing && this.trackInfoView != null) {
                tv = (TextView)this.trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.title_text);
                if(tv != null) {
                    // An empty title shows track_has_no_title.
                    tv.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(com.mivorio.dev821064.app954568.R.string.track_has_no_title));
                }

                iconView = this.trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.artist_heading);
                View param = this.trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.artist_line);
                tv = (TextView)this.trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.artist_text);
                // Each section has a heading, a line view and a text; an empty or null value hides
                // all three with GONE. Stream info sets artist, album and year to "", so those
                // sections vanish.
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(iconView != null) {
                        iconView.setVisibility(View.VISIBLE);
                    }

                    if(param != null) {
                        param.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(iconView != null) {
                        iconView.setVisibility(View.GONE);
                    }

                    if(param != null) {
                        param.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                iconView = this.trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.album_heading);
                param = this.trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.album_line);
                tv = (TextView)this.trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(iconView != null) {
                        iconView.setVisibility(View.VISIBLE);
                    }

                    if(param != null) {
                        param.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(iconView != null) {
                        iconView.setVisibility(View.GONE);
                    }

                    if(param != null) {
                        param.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                iconView = this.trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.year_heading);
                param = this.trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.year_line);
                tv = (TextView)this.trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(iconView != null) {
                        iconView.setVisibility(View.VISIBLE);
                    }

                    if(param != null) {
                        param.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(iconView != null) {
                        iconView.setVisibility(View.GONE);
                    }

                    if(param != null) {
                        param.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // The stream status section shows the listener lines built in showTrackInfo.
                iconView = this.trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.shoutcast_heading);
                param = this.trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.shoutcast_line);
                tv = (TextView)this.trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(iconView != null) {
                        iconView.setVisibility(View.VISIBLE);
                    }

                    if(param != null) {
                        param.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(iconView != null) {
                        iconView.setVisibility(View.GONE);
                    }

                    if(param != null) {
                        param.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                iconView = this.trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.description_heading);
                param = this.trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.description_line);
                tv = (TextView)this.trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(iconView != null) {
                        iconView.setVisibility(View.VISIBLE);
                    }

                    if(param != null) {
                        param.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable, so it runs after the new
                        // text has been laid out.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio516211.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(iconView != null) {
                        iconView.setVisibility(View.GONE);
                    }

                    if(param != null) {
                        param.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // For id 3 the pending item picks the fetch: live streams fetch their status, assets
            // read tags from the packaged file, and any other item reads them from its URL.
            AudioItem item = this.pendingItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    // A stream whose last fetch failed is shown from its own data at once.
                    if(this.isDifferentFromLastHtml(item.url)) {
                        this.pendingItem = item;
                        Audio516211.MetadataTaskListener listener = new Audio516211.MetadataTaskListener(item);
                        TrackInfoFetchTask liveTask = new TrackInfoFetchTask(listener);
                        this.metadataTask = liveTask;
                        liveTask.execute(new String[]{item.url});
                    } else {
                        this.showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // pendingItem stays set during the fetch, so a recreation restarts it.
                    this.pendingItem = item;
                    TrackInfoTask.Listener listener1 = new Audio516211.AssetInfoTaskListener(item);
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener1);
                        this.metadataTask = assetTask;

                        try {
                            String path = item.url;
                            // Assets live under the playlist's audio folder: folder music and URL
                            // a.mp3 open music/a.mp3, while a null or empty folder uses the URL
                            // alone.
                            String topic = this.playlist != null ? this.playlist.audioFolder : null;
                            if(topic != null && !"".equals(topic)) {
                                path = topic + "/" + path;
                            }

                            this.metadataFd = this.getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{this.metadataFd});
                        } catch (IOException e) {
                            // An unreadable asset ends the fetch, and the progress dialog is
                            // removed in a posted runnable that runs after the current showDialog
                            // has returned.
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio516211.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask remoteTask = new StreamInfoTask(listener1);
                        this.metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio516211.this.removeDialog(3);
                    }
                });
            }

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemId = menu.findItem(com.mivorio.dev821064.app954568.R.id.shuffle_mode);
        MenuItem itemId1;
        SubMenu repeatMode;
        if(itemId != null) {
            repeatMode = itemId.getSubMenu();
            if(repeatMode != null) {
                // The submenu entry for the persisted shuffle mode is checked.
                itemId1 = repeatMode.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?com.mivorio.dev821064.app954568.R.id.shuffle_mode_off:com.mivorio.dev821064.app954568.R.id.shuffle_mode_on);
                if(itemId1 != null) {
                    itemId1.setChecked(true);
                }
            }
        }

        itemId1 = menu.findItem(com.mivorio.dev821064.app954568.R.id.repeat_mode);
        if(itemId1 != null) {
            repeatMode = itemId1.getSubMenu();
            if(repeatMode != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int itemId11 = com.mivorio.dev821064.app954568.R.id.repeat_mode_off;
                // OFF and any other mode check the off entry.
                switch(mode) {
                    case OFF:
                    default:
                        break;
                    case ONE_TRACK:
                        itemId11 = com.mivorio.dev821064.app954568.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId11 = com.mivorio.dev821064.app954568.R.id.repeat_mode_all;
                }

                MenuItem itemId2 = repeatMode.findItem(itemId11);
                if(itemId2 != null) {
                    itemId2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group from checkStoragePermissionThenSet; a grant maps 1, 2
        // and 3 to sound types 1, 2 and 4 as that method does. An empty result array, from an
        // interrupted request, counts as refused.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setItemAsSound(this.pendingTrack, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setItemAsSound(this.pendingTrack, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setItemAsSound(this.pendingTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request ends here in all cases, including codes passed to the base class.
        this.pendingType = -1;
        this.pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a list that goes through the manager is refreshed: an EXPANDED status expands again
        // and a SAVED status reloads with a one-day age, while other statuses leave the list as it
        // is.
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio516211_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                long duration = 86400000L;
                this.loadPlaylist(duration);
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
        // Sets paused when the instance is retained across a configuration change.
        this.paused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read back in onCreate.
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is written and onCreate restores 0.
        if(this.trackInfoShowing && this.trackInfoView != null) {
            View mainScrollView = this.trackInfoView.findViewById(com.mivorio.dev821064.app954568.R.id.scrollview);
            if(mainScrollView != null) {
                this.trackInfoScrollY = mainScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // A remembered spinner request and the menu and expandable flags survive recreation, so
        // onCreateOptionsMenu can restore the refresh item.
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds the playback service with the START action and player type 0 unless it is bound or
        // a bind was already requested; onServiceConnected finishes the setup.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent audioCacheFilter = new Intent("com.mivorio.dev821064.app954568.audio.action.START", null, this, AudioService.class);
            audioCacheFilter.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
            this.bindService(audioCacheFilter, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside, so the cache actions of the row menu reach it.
        if(!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter audioCacheFilter1;
        // Each receiver is registered once per start; onStop unregisters it and nulls the field,
        // which lets the next start register it again.
        if(this.audioReceiver == null) {
            // Playback state, now-playing text, position, track change and error broadcasts from
            // the audio service.
            audioCacheFilter1 = new IntentFilter("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED");
            audioCacheFilter1.addAction("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioCacheFilter1.addAction("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED");
            audioCacheFilter1.addAction("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED");
            audioCacheFilter1.addAction("com.mivorio.dev821064.app954568.broadcast.ERROR");
            audioCacheFilter1.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Audio516211.AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioCacheFilter1);
            }
        }

        if(this.ringtoneReceiver == null) {
            // Results of SetRingtoneService.
            audioCacheFilter1 = new IntentFilter("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET");
            audioCacheFilter1.addAction("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR");
            audioCacheFilter1.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio516211.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, audioCacheFilter1);
            }
        }

        if(this.playlistReceiver == null) {
            // Load, save, expand and error answers from this screen's playlist manager.
            audioCacheFilter1 = new IntentFilter("com.mivorio.dev821064.app954568.Audio516211.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioCacheFilter1.addAction("com.mivorio.dev821064.app954568.Audio516211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioCacheFilter1.addAction("com.mivorio.dev821064.app954568.Audio516211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioCacheFilter1.addAction("com.mivorio.dev821064.app954568.Audio516211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioCacheFilter1.addAction("com.mivorio.dev821064.app954568.Audio516211.PlaylistManager.broadcast.ERROR");
            audioCacheFilter1.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio516211.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, audioCacheFilter1);
            }
        }

        // While audioService is still null this shows the idle look, until onServiceConnected
        // calls it again.
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved back through the manager unless a save is already running.
        if(this.playlistExpandable && !Audio516211_PlaylistManager.isSaving(this)) {
            this.savePlaylistToService();
        }

        // The cache check task is cancelled, and its loop stops at the next item.
        if(this.backgroundTask != null) {
            this.backgroundTask.cancel(true);
            this.backgroundTask = null;
        }

        // Unbinds whenever a bind was requested, connected or not, and clears both flags so
        // onStart binds again.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        // Receivers are unregistered and nulled so onStart registers new ones.
        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The blink stops, the cached title view and seek bar are dropped, and the refresh spinner
        // stops.
        this.stopBlinking();
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int textColor) {
        // A title color of -1 means none, and the controls bar keeps its background; the text
        // color, or -1 for the theme-derived one, goes to applyThemeColors.
        if(titleColor != -1) {
            this.toolbarColor = titleColor;
            LinearLayout layout = (LinearLayout)this.findViewById(com.mivorio.dev821064.app954568.R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.mivorio.dev821064.app954568.R.layout.audio_main);
    }

    private static String getEventName() {
        // Builds "audio_event" from the lower-cased type name.
        return "Audio".toLowerCase()+"_event";
    }

    /** Shows the status of a live stream in the track info dialog. */
    final class MetadataTaskListener implements TrackInfoTask.Listener {
        private final AudioItem item;

        MetadataTaskListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfoReady(TrackInfo2 result) {
            // A successful fetch shows the stream's status lines and song title.
            Audio516211.this.showTrackInfo(this.item, result);
        }

        // A failed fetch shows the item's own title and description.
        @Override
        public void onTrackInfoFailed() {
            // The URL is remembered, so the next info request for this stream shows at once
            // without a fetch.
            Audio516211.this.lastBadHtml = this.item.url;
            Audio516211.this.showTrackInfo(this.item, TrackInfo2.empty());
        }
    }

    /** Shows the tags read from a track file in the track info dialog. */
    final class AssetInfoTaskListener implements TrackInfoTask.Listener {
        private final AudioItem item;

        AssetInfoTaskListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfoReady(TrackInfo2 info) {
            // The read tags are passed on, and empty values hide their sections later.
            onInfoReady(info.title, info.artist, info.album, info.year);
        }

        // A file that can't be read shows the item's own title and description.
        @Override
        public void onTrackInfoFailed() {
            onInfoReady(null, null, null, null);
        }

        public void onInfoReady(final String title, final String artist, final String album, final String year) {
            // The fetch state is cleared at once, and the dialog work is posted to the handler.
            Audio516211.this.metadataTask = null;
            Audio516211.this.pendingItem = null;
            if(Audio516211.this.handler != null) {
                Audio516211.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio516211.this.removeDialog(3);
                        // An empty or null tag title falls back to the item title; null artist,
                        // album or year hide their sections, and the status section stays hidden.
                        Audio516211.this.trackInfoTitle = title != null && title.length() > 0?title:AssetInfoTaskListener.this.item.title;
                        Audio516211.this.trackInfoArtist = artist;
                        Audio516211.this.trackInfoAlbum = album;
                        Audio516211.this.trackInfoYear = year;
                        Audio516211.this.trackInfoShoutcast = "";
                        Audio516211.this.trackInfoDescription = AssetInfoTaskListener.this.item.description;
                        Audio516211.this.trackInfoScrollY = 0;
                        Audio516211.this.trackInfoShowing = true;
                        Audio516211.this.showDialog(2);
                    }
                });
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both result actions are matched, but neither branch changes anything on this screen.
            if("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR".equals(action)) {

            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode serviceRepeat;
            Playlist.ShuffleMode serviceShuffle;
            boolean isPlayingThisPlaylist;
            Playlist newPlaylist;
            String status;
            if("com.mivorio.dev821064.app954568.Audio516211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced, so it refers to the old list: true when
                // the service holds no list or one that isSameAs ours.
                isPlayingThisPlaylist = Audio516211.this.audioService != null && (Audio516211.this.audioService.getPlaylist() == null || Audio516211.this.audioService.getPlaylist().isSameAs(Audio516211.this.playlist));
                // The persisted modes override those in the loaded list.
                serviceRepeat = Audio516211.this.getRepeatMode();
                serviceShuffle = Audio516211.this.getShuffleMode();
                newPlaylist = Audio516211_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Audio516211.this.playlist = newPlaylist;
                    Audio516211.this.playlist.repeatMode = serviceRepeat;
                    Audio516211.this.playlist.shuffleMode = serviceShuffle;
                    // The service is synced, the rows redrawn, the icons refreshed and the list
                    // saved back before the service may be handed the new list.
                    Audio516211.this.syncServicePlaylist(Audio516211.this.playlist);
                    Audio516211.this.refreshPlaylistView();
                    Audio516211.this.updateShuffleIcon(Audio516211.this.getShuffleMode());
                    Audio516211.this.updateRepeatIcon(Audio516211.this.getRepeatMode());
                    Audio516211.this.savePlaylistToService();
                    // When the service was on the old list, it gets the new one with a zero resume
                    // position, even after syncServicePlaylist.
                    if(isPlayingThisPlaylist) {
                        Audio516211.this.audioService.setPlaylist(Audio516211.this.playlist);
                        Audio516211.this.audioService.resumePosition = 0;
                    }

                    Audio516211.this.updatePlaybackUi();
                    // A service paused on this list restarts the blink.
                    if(Audio516211.this.audioService != null && Audio516211.this.isPlayingThisPlaylist() && Audio516211.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio516211.this.blinker != null) {
                        Audio516211.this.blinker.start();
                    }
                }
            } else if("com.mivorio.dev821064.app954568.Audio516211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is built from the resources.
                Audio516211.this.expandPlaylist();
            } else if("com.mivorio.dev821064.app954568.Audio516211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED but without saving, since expandPlaylist asked the
                // manager to save after expanding; the spinner stops even when no list arrived.
                isPlayingThisPlaylist = Audio516211.this.audioService != null && (Audio516211.this.audioService.getPlaylist() == null || Audio516211.this.audioService.getPlaylist().isSameAs(Audio516211.this.playlist));
                serviceRepeat = Audio516211.this.getRepeatMode();
                serviceShuffle = Audio516211.this.getShuffleMode();
                newPlaylist = Audio516211_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Audio516211.this.playlist = newPlaylist;
                    Audio516211.this.playlist.repeatMode = serviceRepeat;
                    Audio516211.this.playlist.shuffleMode = serviceShuffle;
                    Audio516211.this.syncServicePlaylist(Audio516211.this.playlist);
                    Audio516211.this.refreshPlaylistView();
                    Audio516211.this.updateShuffleIcon(Audio516211.this.getShuffleMode());
                    Audio516211.this.updateRepeatIcon(Audio516211.this.getRepeatMode());
                    if(isPlayingThisPlaylist) {
                        Audio516211.this.audioService.setPlaylist(Audio516211.this.playlist);
                        Audio516211.this.audioService.resumePosition = 0;
                    }
                }

                Audio516211.this.stopRefreshSpinner();
            } else if(!"com.mivorio.dev821064.app954568.Audio516211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev821064.app954568.Audio516211.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // The status extra is a PlaylistStatus name; only ERROR_EXPANDING gets a
                    // reaction, stopping the spinner.
                    PlaylistStatus eventLabel = PlaylistStatus.valueOf(status);
                    switch(eventLabel) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio516211.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling on this screen.
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's list, so playback of
            // another list leaves these controls alone.
            if(Audio516211.this.isPlayingThisPlaylist()) {
                String args;
                int args1;
                if("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED".equals(action)) {
                    // The state name in the STATE extra is turned back into a PlaybackState.
                    args = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                    switch(AudioService.PlaybackState.valueOf(args)) {
                        // Preparing: title from the service, pause button, no blinking, bar and
                        // label at zero.
                        case Preparing:
                            if(Audio516211.this.audioService != null) {
                                Audio516211.this.setTrackTitleText(Audio516211.this.audioService.getNowPlayingText());
                            }

                            Audio516211.this.updatePlayPauseButtons(true);
                            Audio516211.this.stopBlinking();
                            if(Audio516211.this.seekBar != null) {
                                Audio516211.this.seekBar.setProgress(0);
                            }

                            Audio516211.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped: bar and label reset, play button, no blinking, and a title
                        // other than no_track is blanked. Example: after a track titled Song stops
                        // the title reads empty, while a no_track title stays.
                        case Stopped:
                            if(Audio516211.this.seekBar == null) {
                                Audio516211.this.seekBar = (SeekBar)Audio516211.this.findViewById(com.mivorio.dev821064.app954568.R.id.seekbar);
                            }

                            if(Audio516211.this.seekBar != null) {
                                Audio516211.this.seekBar.setProgress(0);
                            }

                            Audio516211.this.setCurrentTimeText("0:00");
                            Audio516211.this.updatePlayPauseButtons(false);
                            Audio516211.this.stopBlinking();
                            if(Audio516211.this.statusText != null && !Audio516211.this.statusText.equals(Audio516211.this.getString(com.mivorio.dev821064.app954568.R.string.no_track))) {
                                Audio516211.this.setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            // Playing: a full refresh, which restarts the progress loop, then the
                            // pause button.
                            Audio516211.this.updatePlaybackUi();
                            Audio516211.this.updatePlayPauseButtons(true);
                            Audio516211.this.stopBlinking();
                            break;
                        // Paused: the play button and a blinking time label.
                        case Paused:
                            Audio516211.this.updatePlayPauseButtons(false);
                            if(Audio516211.this.blinker != null) {
                                Audio516211.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after each state change so they reflect the new state.
                    RecyclerView.Adapter adapter = Audio516211.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED".equals(action)) {
                    // The pushed position updates the bar and label only when the seek bar has
                    // been looked up.
                    if(Audio516211.this.seekBar != null) {
                        args1 = intent.getIntExtra("com.mivorio.dev821064.app954568.extra.SEEK_POSITION", 0);
                        Audio516211.this.seekBar.setProgress(args1);
                        Audio516211.this.setCurrentTimeText(TimeFormatter.format(args1));
                    }
                } else if("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    args = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows no_track; a non-empty text while the service
                    // is stopped blanks the title, unless it already shows no_track.
                    if(args != null && args.length() != 0) {
                        if(Audio516211.this.audioService != null && Audio516211.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio516211.this.statusText != null && !Audio516211.this.statusText.equals(Audio516211.this.getString(com.mivorio.dev821064.app954568.R.string.no_track))) {
                            args = "";
                        }
                    } else {
                        args = Audio516211.this.getString(com.mivorio.dev821064.app954568.R.string.no_track);
                    }

                    Audio516211.this.setTrackTitleText(args);
                } else if(!"com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev821064.app954568.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio516211.this.setTrackTitleText(errorMessage);
                    }
                }

            }
        }
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and the
     * player's state in the background, then redraws the rows when anything changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * The screen whose list, services and views the task reads.
         */
        Audio516211 activity;

        PlaylistCacheTask(Audio516211 parent) {
            this.activity = parent;
        }

        // Brings the cache state of every playlist item in line with the files on disk and the player's state.
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if(playlist != null && this.activity.cacheService != null) {
                // keepOffline holds CacheSettings.isAutoCacheEnabled and autoCache holds
                // isFetchQueuedEnabled; a downloaded mark survives only with keepOffline true and
                // its file present.
                boolean keepOffline = CacheSettings.isAutoCacheEnabled();
                boolean autoCache = CacheSettings.isFetchQueuedEnabled();
                if(this.activity.audioService != null) {
                    boolean playingThis = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // current is the service's item when it plays this list, else an empty item.
                    AudioItem current = playingThis?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // pass early.
                    for(int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameTrack(current);
                            // Only items the cache service tracks are reconciled.
                            if(this.activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // A downloaded mark without its file, or with keepOffline off, is
                                // cleared.
                                if(cacheItem.downloaded) {
                                    if(!(keepOffline && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(keepOffline && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With autoCache on, queued items that are cacheable and not live
                                // start downloading; this does not set changed.
                                if(autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.url);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The row the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state continue skips it
                            // without marking a change.
                            if(playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the download marks are reconciled, by the
                    // same rules as above; continue skips rows whose mark already matches.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.url;
                            if(this.activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if(cacheItem.downloaded) {
                                    if(keepOffline && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.cacheService.setDownloaded(url, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(keepOffline && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            // The flag is boxed for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean listChanged = (Boolean)result;
            // Rows are redrawn only when the pass finished uncancelled and changed something.
            if(!this.isCancelled() && listChanged.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
