/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * mirrors the bound player service in a seek bar, time labels, a title and the play and pause
 * buttons. A playlist whose resources mark it expandable goes through a playlist manager service,
 * which loads, expands and saves it and answers with local broadcasts to PlaylistManagerReceiver;
 * any other playlist is built straight from array resources. Player broadcasts reach
 * AudioServiceReceiver and change the controls only while the service holds this activity's
 * playlist. onStart binds the player and cache services and registers three receivers, and onStop
 * undoes all of it. Row context menus route by group id to sound setting behind permission steps,
 * sharing, cache actions and a track info dialog filled by a background task.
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
 * The activity is the click listener for the play, pause, previous, next, shuffle and repeat
 * buttons wired in onCreate. It is also the item and context menu listener handed to the
 * PlaylistAdapter built in refreshPlaylistView, so row taps and row menus come back to
 * onPlaylistItemClick, onPlaylistItemContextMenu and onContextItemSelected.
 */
@SuppressWarnings({
        "deprecation", "ConstantConditions", "FieldCanBeLocal", "WeakerAccess", "TryFinallyCanBeTryWithResources", "unused", "null"
})
public class Audio515972 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    // Static, so one checker serves every instance of the activity; isParentReachable asks it with
    // the tag material.
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    // Toolbar background from onToolbarSwatchReady, copied onto the music controls layout; it
    // keeps its previous value when the swatch reports -1.
    private int toolbarColor;
    // -1 means not yet filled. onCreate fills it from AppInfo.getAppNameResId, and both share
    // paths pass it to AppInfo.getAppName for their fallback text.
    int accentColor = -1;
    // Request code of the sound change waiting on a permission step: 1 ringtone, 2 notification
    // sound, 3 alarm, matching the context menu groups, and -1 when nothing is pending. It
    // survives the rationale dialog, the runtime permission prompt and the write settings screen,
    // and each exit path resets it together with pendingTrackIndex.
    private int pendingRequestCode = -1;
    // Playlist row whose sound change is pending, read back in onRequestPermissionsResult and
    // onActivityResult; -1 when there is none.
    private int pendingTrackIndex = -1;
    // Display rotation, read once at the end of onCreate.
    private int lastRotation = -1;
    // Color for the active controls; applyToolbarColors replaces this starting value with one
    // taken from the theme or from the toolbar text color.
    private int iconColor = -536870913;
    // Color for the shuffle and repeat indicators while their mode is off. applyToolbarColors sets
    // it to a blend of the toolbar theme color and iconColor, or to iconColor itself when no
    // toolbar theme resolves.
    private int tintColor = -536870913;

    // Non-null only while registered, from onStart to onStop; the null check in onStart keeps it
    // from being registered twice.
    private SetRingtoneReceiver ringtoneReceiver;

    // Last text passed to setTrackTitle, kept even while the title view is missing. Several paths
    // compare it with the no_track string to decide whether a title may be overwritten or cleared,
    // and it is saved and restored with the instance state.
    private String statusText;

    // Content view of track info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it
    // and onSaveInstanceState reads its scroll offset.
    private View trackInfoView;
    // Vertical scroll of the track info dialog. It is reset to 0 whenever new info is shown and
    // restored after recreation, so a rebuilt dialog returns to the same place.
    int trackInfoScrollY;
    // The trackInfo strings are what dialog 2 shows. fillTrackInfo writes them, and they
    // round-trip through the instance state so the dialog can be rebuilt after a configuration
    // change without fetching again.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    // Multi-line listener and bitrate summary built by fillTrackInfo; it is empty when no live
    // info was obtained, which hides its dialog section.
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Track whose info is being fetched behind progress dialog 3. It is saved as a parcelable, and
    // a restored non-null value makes onCreate pass a zero age limit to loadPlaylist.
    AudioItem pendingItem;
    // Background fetch in flight. The progress dialog's cancel listener and onDestroy cancel it,
    // and showTrackInfo clears it once a result arrives.
    TrackInfoTask pendingTask;
    // Asset descriptor handed to AssetInfoTask. It is closed only when the user cancels the
    // progress dialog; showTrackInfo just drops the reference.
    AssetFileDescriptor pendingFd;
    // URL of the live stream whose last info fetch failed. hasNewHtml returns false for it, so the
    // next request for that stream shows empty info without a new fetch. Declared volatile, so a
    // write on one thread is seen by the others.
    volatile String lastBadHtml;

    // True when the track resources load as an expandable playlist. The playlist then goes through
    // the playlist manager: it is saved in onStop and reloaded or expanded again in onRestart.
    private boolean playlistExpandable;
    // Request to start track 0 once both the playlist and the service are present;
    // onServiceConnected or refreshPlaylistView consumes it, whichever sees both first.
    private boolean autoPlayPending;
    private boolean retainingConfig;
    // Also read by savePlaybackState for the first fully visible row and by refreshPlaylistView to
    // scroll back to that row.
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    // These views are cached by lazy lookups. onStop nulls seekBar so refreshPlayerUi finds it
    // again, and playTrack nulls titleView so the next refreshPlayerUi rewrites the title.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // True when a refresh animation was requested before the refresh menu item existed;
    // onCreateOptionsMenu starts the animation once it finds the item. Saved in the instance
    // state.
    private boolean refreshSpinning;
    // Whether the refresh action stays in the options menu; it is set when the playlist is
    // expandable.
    private boolean refreshAvailable;

    // The activity's own playlist. The player service may hold this same object, an equivalent one
    // or a different list, and isPlaylistPlaying and most controls compare the two with isSameAs.
    private Playlist playlist;
    // Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still be
    // non-null after onStop has unbound.
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private MenuItem refreshItem;
    // Cleared when the cache service disconnects.
    private CacheSession cacheHandle;
    private CacheRefreshTask cacheTask;
    // Created on first use and then reused, so a new message replaces the one on screen instead of
    // queuing another toast.
    private Toast toast = null;

    // serviceBinding marks a bind request that was made but not yet answered. Together with
    // serviceBound it keeps onStart and playTrack from binding twice and tells onStop that an
    // unbind is due.
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    // Set from bindService's return in onStart and again on connection; onStop unbinds only when
    // it is true.
    private boolean cacheBound;

    // Gates for the context menu entries and their handlers. onPlaylistItemContextMenu adds a
    // group only when its flag is set, and onContextItemSelected checks the same flag again.
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    // shareAllowed gates the row share entry; showShare decides whether the toolbar share action
    // stays in the menu.
    private boolean shareAllowed = false;
    private boolean showShare = false;
    // Visibility the next blink tick applies: false means the next tick hides the label.
    private boolean blinkOn = false;
    // Created when the activity is constructed on the main thread, so posted runnables touch
    // dialogs and views on that thread.
    private final Handler mainHandler = new Handler();
    // Track index from the AutoPlayTrack intent extra on a fresh start, or -1 for none. The first
    // of onServiceConnected and refreshPlaylistView that sees both a playlist and the service
    // plays it and resets it to -1.
    private int autoPlayTrack = -1;
    // Read from PodcastPreferences on every onStart.
    private PlayerType playerType = PlayerType.STREAM;
    // True while track info dialog 2 is meant to be visible. Its OK and cancel handlers reset it,
    // and it is saved so that onCreate passes a zero age limit to loadPlaylist while the dialog is
    // up.
    boolean showingTrackInfo;

    // Connection for the player service. onStart and playTrack bind it, and the answer arrives
    // here on the main thread, where the service's playlist is reconciled with the activity's.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the null checks that follow cover a
            // reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            // Runs first, so the seek bar, times and title reflect whatever the service is doing
            // before the playlist is touched.
            refreshPlayerUi();
            if (audioService != null) {
                // A paused player on this playlist resumes the blinking time label that onStop
                // turned off.
                if (isPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            // Reconciliation needs both ends. An absent or empty service playlist takes the
            // activity's list, with no resume position and no continued playback.
            if ((playlist != null) && (audioService != null)) {
                Playlist updatedPlaylist = audioService.getPlaylist();
                if ((updatedPlaylist == null) || (updatedPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                } else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance, so its current index and player state come from the
                    // player, and the adapter is pointed at it. A different playlist in the
                    // service is left playing untouched.
                    if (playlist.isSameAs(updatedPlaylist)) {
                        playlist = updatedPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(updatedPlaylist);
                        }
                    }
                }
                // A pending autoplay runs here, after the playlist has been handed over, and is
                // consumed so refreshPlaylistView does not start it again. An explicit index takes
                // precedence over the play-from-start request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons come from the stored modes, not from the service, so they match what the
            // options menu checks.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    // Connection for the cache service, which the row menu actions and CacheRefreshTask call
    // directly.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;
            // On each connection the cache file is selected first and the merge call follows, in
            // that order.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio515972_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later calls still see audioCacheService, but the cleared flag makes onStart bind
            // again.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // blinkOn starts false, so the first tick hides the label, the second shows it, and so on.
        // A missing label view skips the tick without flipping the phase.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Builds the share text. For example, title "Song", artist "A" and year "2001" give "Song (A,
    // 2001)". The item url follows after a space when it is a web url. Without a title, the url
    // alone is used. A null item, or one with neither title nor url, gives an empty result;
    // any other text is wrapped in listening_to.
    private String describeTrack(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one detail exists, so a bare title such as
                // Song stays Song.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    // Commas go only between details that are present: artist and year without an
                    // album give Song (A, 2001), and an album alone gives Song (Album).
                    if (hasArtist) {
                        details += artist;

                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            details += album;

                            if (hasYear) {
                                details += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                details += year;
                            }
                        }
                    }
                    details += ")";

                    title = details;
                }
                if (item.hasWebUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                message = title;
            } else {
                String url = item.url;

                if (url != null && url.length() > 0) {
                    message = item.url;
                }
            }
        }
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    // Entry point of the sound-change chain once WRITE_SETTINGS is granted. The code and row are
    // stored before any dialog, so the dialog callbacks, onRequestPermissionsResult and
    // onActivityResult can finish or discard the same request.
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first. OK asks
            // for the permission under the stored code, while cancel, back or an outside tap
            // forget the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio515972.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the permission is requested directly, and
                // onRequestPermissionsResult completes the request under the same code.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Storage write is already granted, so the change happens at once. Codes outside 1 to
            // 3 do nothing, and the pending state is cleared in either case.
            switch (requestCode) {
                case 1: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Asks the playlist manager service to load the saved playlist file. The answer arrives as a
    // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the second
    // leads to expandPlaylist. onCreate and onRestart pass 86400000 ms, which is 24 × 60 × 60 ×
    // 1000, one day; onCreate passes 0 while track info is shown or was being fetched.
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515972.PlaylistManager.action.LOAD",
                null,
                this,
                Audio515972_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515972_playlist.json");
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Turns a fetch result into the dialog 2 strings. The info is compared with TrackInfo2.empty()
    // by identity, so null and that exact instance both fall back to the item title with no status
    // block.
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String category;

        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");

            // A non-empty song title goes under the item title after a blank line: title Radio and
            // song Tune give Radio, an empty line, then Tune.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle()
                    : item.title;
            StringBuilder sb = new StringBuilder();

            // Five lines in this order: online or offline, current and unique listeners, peak,
            // maximum, then bitrate. They are joined with the platform line separator, with no
            // separator after the last.
            sb.append(getString((info.online != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator);
            sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator);
            sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator);
            sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator);
            sb.append(getString(R.string.metadata_bitrate, info.bitrate));
            category = sb.toString();
        } else {
            trackInfoTitle = item.title;
            category = "";
        }
        trackInfoShoutcast = category;
        // Artist, album and year are blanked on every call, so onPrepareDialog hides those
        // sections; only the title, the status block and the item description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // The pending fields are cleared before posting, so a cancel arriving after this point no
    // longer finds a task. The dialog switch runs on the main handler: the progress dialog 3 is
    // removed, then the info dialog 2 is shown with its scroll reset.
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingFd = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    // SHUFFLE keeps whatever drawable is set and colors it with iconColor. SEQUENTIAL and any
    // other mode restore the plain shuffle drawable in tintColor.
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                }
                case SHUFFLE: {
                    color = iconColor;
                    break;
                }
                default: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                }
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Applies the mode to the activity's playlist, to the service's playlist if there is one, to
    // the icon, and to the shared preference that getShuffleMode reads back. Switching to SHUFFLE
    // reshuffles the activity's list.
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately only when it does not share its order
                // with the activity's list, or when the activity has no list; otherwise no second
                // shuffle is made.
                boolean isNewPlaylist = playlist != null ? !serviceList.sharesOrderWith(playlist) : true;

                if (isNewPlaylist)
                    serviceList.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name under PLAYLIST_MODE, which getShuffleMode parses back
                // with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The menu paths pass null and get no toast; the indicator button passes the on or off
        // text.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // ONE_TRACK shows the repeat-one drawable. ONE_TRACK and ALL_TRACKS are colored with
    // iconColor, OFF and any other mode with tintColor, and the color filter set last wins.
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (mode) {
                case OFF: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                }
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Same flow as setShuffleMode, for repeat: the service, the activity's playlist, the icon,
    // then the REPEAT_MODE preference that getRepeatMode reads.
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Both buttons share one click listener, which tells them apart by which. Dismissing with back
    // or an outside tap reaches the cancel listener instead, so callers reset their pending state
    // in both.
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Exactly one of play and pause is visible: pause only when updateDisplay is true and the
    // service holds this activity's playlist, play otherwise. The buttons are looked up lazily
    // because the controls come from a ViewStub.
    private void updatePlayPauseButtons(boolean updateDisplay) {
        boolean playing = (updateDisplay) && (isPlaylistPlaying());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True only with a bound cache service, a non-empty name, and a file present at the path the
    // service reports for that name.
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // False for a null URL or for the URL recorded in lastBadHtml after a failed fetch; any other
    // URL counts as new. For example, after a failure on stream A, A gives false while B gives
    // true.
    private boolean hasNewHtml(String url) {
        boolean newUrl = true;
        if (url == null) {
            newUrl = false;
        } else if (url.equals(lastBadHtml)) {
            newUrl = false;
        }
        return newUrl;
    }

    // Used when WRITE_SETTINGS is missing. OK opens the system settings screen for this package
    // with request code 50, and onActivityResult resumes the stored request through
    // setSoundWithPermission; any other exit discards it.
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev821064.app954568"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands a newly loaded playlist to the player while keeping the player's position in it. If
    // the service's list equals neither the activity's current field nor the new playlist, the
    // method returns without touching the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.refreshState();
                if (!current.isEqualTo((Object) playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only while the item at that index is
                    // the service's current item. Otherwise the current item is looked up in the
                    // new list, first as an item and then by URL.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that is -1 or out of range leaves the new list's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state and then replaces the service's list, with
                // the resume position reset. When the service has no list, the new one is simply
                // installed.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    // A null or empty message shows nothing.
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // WRITE_SETTINGS became a special grant in API 23 (M); earlier versions report true.
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // Picks the control colors and applies them. With -1, iconColor becomes the contrast color of
    // the toolbar theme color; any other value is used as iconColor directly. With -1 and no
    // toolbar theme, iconColor keeps its previous value.
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                toolbarColor = ThemeUtils.contrastColor(ThemeUtils.getThemeColor(this, theme));
                this.iconColor = toolbarColor;
            }
        } else {
            iconColor = toolbarColor;
        }
        // tintColor, used for idle indicators, starts as iconColor and becomes a blend of the
        // theme color and iconColor when a toolbar theme resolves.
        tintColor = iconColor;
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                int defaultColor = ThemeUtils.getThemeColor(this, theme);
                tintColor = ThemeUtils.blendColors(defaultColor, iconColor);
            }
        }
        // Play, pause, previous, next, the title and the two time labels take iconColor; the
        // shuffle and repeat indicators take tintColor until their update methods recolor them.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(iconColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(iconColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(iconColor);
    }

    // Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
    // and for the ringtone type a device with a phone. Each failure shows a long toast. Otherwise
    // SetRingtoneService receives the item, the playlist's audio folder and the ringtone type.
    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Live streams are refused for all three sound types, with a message naming
                    // the type.
                    if (item.type.isLiveStream()) {
                        String error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on a device without phone
                    // capability; only the ringtone is refused.
                    if (!isPhoneCapable()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, duration).show();
                }
            } else {
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, R.string.error_no_playlist, duration).show();
            }
        } else {
            String error = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, error, duration).show();
        }
    }

    // A missing TelephonyManager counts as capable; only a reported PHONE_TYPE_NONE means no
    // phone.
    private boolean isPhoneCapable() {
        TelephonyManager service =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return ((service == null) || (service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated before the view lookup, so the text survives even while the title
        // view is missing.
        statusText = trackTitle;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    // Zeroes the seek bar and the current time label and leaves the total time as it is.
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // Stopping happens only when the label exists. The label is then forced visible so a blink
    // cannot leave it hidden.
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Brings the controls in line with the service, looking the seek bar up on every call because
    // onStop drops it. The controls are live only when the service holds this activity's playlist;
    // otherwise everything resets to the no_track state and the blinking stops.
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlaylistPlaying())) {
                seekBar.setEnabled(true);
                // Before the player is prepared there is no duration, so the bar just sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // With a cached title view, the title is replaced only while it is empty or
                    // the placeholder, so error or now-playing text is kept. A null titleView, as
                    // playTrack leaves it, always takes the service text.
                    if (titleView != null) {
                        if ((statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                    } else {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTime = "0:00";
                    {
                        // -1 from getPosition means no position: the bar goes to 0 and the label
                        // keeps 0:00.
                        int current = audioService.getPosition();

                        if (current != -1) {
                            seekBar.setProgress(current);
                            currentTime = TimeFormatter.format(current);
                        } else {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime(currentTime);
                        {
                            int total = audioService.getDuration();

                            if (total == -1)
                                currentTime = "0:00";
                            else
                                currentTime = TimeFormatter.format(total);
                            setTotalTime(currentTime);
                            // Starts the once-a-second progress loop only while playing;
                            // progressUpdater reschedules itself until playback stops.
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only a user drag seeks, and only while the service holds this playlist; the
                // label follows the drag either way. Programmatic setProgress calls arrive with
                // fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlaylistPlaying()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                // Passing isPlaying means a paused or preparing player shows the play button.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The rows are redrawn so they reflect the reset state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Plays the track at index. The activity's playlist goes to the service with no resume
    // position and no continued playback, and the play action is sent with the index as an extra.
    // When the service is not bound yet, the same intent is used to bind, and onServiceConnected
    // refreshes the controls later.
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter. Without an adapter, or without an item at that
        // position, nothing is played, and the current index set above stays.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlayerUi overwrite the title with the
            // service's now-playing text.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    // Gives audio_event: the word Audio in lower case plus the suffix.
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Private preferences file that holds the shuffle and repeat modes under PLAYLIST_MODE and
    // REPEAT_MODE.
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev821064.app954568.AudioActivity", Context.MODE_PRIVATE);
    }

    // The stored name, or OFF when none is stored, is parsed with valueOf, which throws
    // IllegalArgumentException for a name that is not a constant. The playlist and service
    // fallbacks apply only when the preferences object is null.
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = (prefs != null) ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    // Same scheme as getRepeatMode, under PLAYLIST_MODE, defaulting to SEQUENTIAL.
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = (prefs != null) ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    // Stores the first fully visible row in the activity's own preferences, using 0 when no row is
    // fully visible (NO_POSITION). When a playlist exists, its player state and current track are
    // stored as well. refreshPlaylistView scrolls back to listIndex.
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Polls the service once a second while it plays. When playback stops it does not reschedule;
    // refreshPlayerUi starts it again.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String currentTime = "0:00";
                    int current = audioService.getPosition();

                    if (current != -1) {
                        seekBar.setProgress(current);
                        currentTime = TimeFormatter.format(current);
                    } else {
                        seekBar.setProgress(current);
                    }
                    setCurrentTime(currentTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // True when the service's playlist is the same playlist as the activity's by isSameAs, whether
    // it is playing, paused or stopped, so the controls and broadcasts act only for this screen's
    // list.
    private boolean isPlaylistPlaying() {
        boolean playing = false;

        if ((audioService != null) && (playlist != null)) {
            Playlist playlist2 = audioService.getPlaylist();

            playing = playlist.isSameAs(playlist2);
        }
        return playing;
    }

    // Asks the playlist manager to rebuild the playlist from the track arrays, and the manager
    // saves the result. A template with this screen's prefix, stored modes and owner class goes
    // into the manager's shared slot before the service starts. The reply is PLAYLIST_EXPANDED or
    // an ERROR carrying ERROR_EXPANDING, and both stop the refresh animation started here.
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515972.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio515972_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.prefix = "Audio515972/playlist_954568_821064_515972";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio515972_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515972_track_files);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515972_track_titles);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515972_track_descriptions);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515972_track_types);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515972_playlist.json");
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // Installs the playlist in the list. The adapter is created on the first call and only updated
    // after that, and the list then scrolls to the saved row.
    private void refreshPlaylistView() {
        RecyclerView.Adapter adapter;
        PlaylistAdapter playlistAdapter;

        if (recyclerView == null)
            return;
        adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515972));
        } else {
            playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        // A pending autoplay starts when the service is stopped, or when it is paused on another
        // playlist. A player that is playing, or paused on this playlist, is left alone. The
        // request is consumed in every case.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrack);
                    } else if (audioService.isPaused()) {
                        if (!isPlaylistPlaying) {
                            playTrack(autoPlayTrack);
                        }
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused()) {
                        if (!isPlaylistPlaying) {
                            playTrack(0);
                        }
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    // Without a menu item yet, remembers to start once the refresh action exists.
    private void startRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        refreshSpinning = refreshItem == null;
    }

    // Also clears refreshSpinning, so a menu rebuilt later does not restart the spinner.
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshSpinning = false;
    }

    // Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Handles player broadcasts. Each action is ignored unless the service holds this activity's
    // playlist, so playback started from another screen does not move these controls.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a missing or unknown state name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing: the new title is shown, pause is offered, and the bar and
                        // current time go back to zero.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        }
                        // Stopped: progress resets, and any title other than the placeholder is
                        // cleared to an empty string.
                        case Stopped: {
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Playing: a full refresh picks up the duration and position and restarts
                        // the progress loop.
                        case Playing: {
                            refreshPlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        // Paused: play is offered and the current time starts blinking.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Rows are redrawn after every state change so each row reflects the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra gives 0, which moves the bar to the start.
                        int progress = intent.getIntExtra("com.mivorio.dev821064.app954568.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                } else if ("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the placeholder. While the player is stopped and the
                    // title shows something other than the placeholder, the new text is blanked
                    // instead, as in the Stopped case.
                    if ((message == null) || (message.length() == 0)) {
                        message = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))) {
                            message = "";
                        }
                    }
                    setTrackTitle(message);
                } else if ("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev821064.app954568.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a null message leaves the title as it
                    // is.
                    String message = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    // Handles the playlist manager's replies to load, expand and save requests.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev821064.app954568.Audio515972.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, against the old list: the player is
                // re-pointed at the new list only if it had no playlist or was holding this
                // screen's previous one.
                boolean syncPlayerPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist shared = Audio515972_PlaylistManager.getSharedPlaylist();

                // The loaded list is adopted with the stored modes overriding whatever it carried.
                // It is then synced into the player, shown, and saved back through savePlaylist.
                if (shared != null) {
                    playlist = shared;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (syncPlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev821064.app954568.Audio515972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist exists, so it is built from the resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev821064.app954568.Audio515972.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that no save is sent, because expandPlaylist
                // already asked the manager to save after expanding. The spinner stops even when
                // no playlist came back.
                boolean syncPlayerPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist shared = Audio515972_PlaylistManager.getSharedPlaylist();

                if (shared != null) {
                    playlist = shared;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (syncPlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev821064.app954568.Audio515972.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev821064.app954568.Audio515972.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra carries a PlaylistStatus name, and valueOf throws for an
                // unknown one. Only an expansion error stops the spinner; save and load errors
                // change nothing here.
                String errorMessage = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS");

                if (errorMessage != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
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

    // Puts the activity's playlist in the manager's shared slot and then starts the SAVE action
    // for the playlist file, so the manager writes this list. PLAYLIST_SAVED comes back to
    // PlaylistManagerReceiver.
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515972.PlaylistManager.action.SAVE",
                null,
                this,
                Audio515972_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515972_playlist.json");
        Audio515972_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads; it must be set before execute,
         * because doInBackground dereferences it.
         */
        Audio515972 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs off the main thread and reads the activity's fields as they are at that moment. It
         * returns whether any cache entry changed, so onPostExecute knows whether to redraw. Each
         * loop stops early once the task is cancelled, as onStop does.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            boolean updated = false;
            Playlist p = activity.playlist;

            if ((p != null) && (activity.audioCacheService != null)) {
                boolean autoCache = CacheSettings.isAutoCacheEnabled();
                boolean fetchQueued = CacheSettings.isFetchQueuedEnabled();

                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // While another playlist is playing, the empty item matches no row, so each
                    // playing or streaming mark in this list becomes STOPPED.
                    AudioItem playingItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0; i < size; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean matchingItem = item.isSameTrack(playingItem);

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem playlistItem = activity.audioCacheService.getItem(url);

                                // The downloaded flag is kept only when auto cache is on and the
                                // file is still on disk; otherwise it is cleared.
                                if (playlistItem.downloaded) {
                                    if (!(autoCache && activity.isCachedFileAvailable(playlistItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                } else if (playlistItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && activity.isCachedFileAvailable(playlistItem.fileName))
                                        activity.audioCacheService.setDownloaded(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    updated = true;
                                }
                                CacheItem.CacheState state = playlistItem.state;
                                // With queued fetching enabled, a queued item that is cacheable
                                // and not a live stream starts downloading now.
                                if (fetchQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isCacheable() && (!item.type.isLiveStream()))) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!playlistPlaying || !matchingItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The row the player is on gets STREAMING or PLAYING while it plays
                            // and PAUSED while it is paused; in any other player state the row is
                            // left as it is.
                            if (playlistPlaying && matchingItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(url, state);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the downloaded flags and states are
                    // reconciled, and each row that needed a change counts as an update.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem playlistItem = activity.audioCacheService.getItem(url);

                                if (playlistItem.downloaded) {
                                    if (autoCache && activity.isCachedFileAvailable(playlistItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else if (playlistItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && activity.isCachedFileAvailable(playlistItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task does not touch the
            // list.
            boolean updated = (Boolean)result;

            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    // Display name for the three RingtoneManager types; any other type throws
    // IllegalArgumentException. setRingtone receives only the values that the permission chain
    // maps from codes 1 to 3.
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio515972_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared parentChecker with the tag material.
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // The share action is kept and forced into the toolbar with its icon only when showShare is
    // set. The refresh item is remembered only when refreshAvailable is set, and a refresh
    // requested before the menu existed starts spinning here.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    // Checks the radio items that match the stored modes each time the menu opens, so a change
    // made with the indicator buttons shows in the menu. An unknown repeat mode checks the off
    // item.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int order = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                item = subMenu.findItem(order);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int order = R.id.repeat_mode_off;

                switch (mode) {
                    case ALL_TRACKS: {
                        order = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        order = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                item = subMenu.findItem(order);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // Sets up the controls and the list, restores saved state, then gets the playlist either from
    // the manager or straight from the resources. Binding and receiver registration wait for
    // onStart.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean needRefresh = false;

        super.onCreate(savedInstanceState);
        // Local broadcast manager used to register and unregister the three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio515972_activity_title);
        {
            ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setLayoutResource(R.layout.music_controls);
                // NO_ID as the inflated id lets the inflated root keep the id from its own layout.
                musicControls.setInflatedId(View.NO_ID);
                View controlView = musicControls.inflate();
                if (controlView == null) {
                    musicControls.setVisibility(View.GONE);
                }
            }
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        {
            ImageButton imageButton;

            imageButton = (ImageButton) findViewById(R.id.prev);
            if (imageButton != null)
                imageButton.setOnClickListener(this);
            imageButton = (ImageButton) findViewById(R.id.next);
            if (imageButton != null)
                imageButton.setOnClickListener(this);
            imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (imageButton != null)
                imageButton.setOnClickListener(this);
            imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
            if (imageButton != null)
                imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Item changes are declared not to change the list's own size, so RecyclerView does not
        // need to lay itself out again on them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
            accentColor = AppInfo.getAppNameResId(this);

        // Restores the dialog, fetch and title state. A track info request that was in flight sets
        // needRefresh, and the saved title is reapplied to the view at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                needRefresh = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        {
            Intent intent = getIntent();
            // Autoplay is read only on a fresh start, so a recreation such as a rotation does not
            // start the track again.
            if (intent != null && savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }
        }
        autoPlayPending = false;
        // When the manager is not already loading, the expandable flag is worked out from the
        // resources. Expandable lists are loaded through the manager with a one-day age limit, or
        // with 0 while track info is involved; any other list is built directly from the four
        // track arrays and shown at once.
        if (!Audio515972_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio515972_track_types, R.array.Audio515972_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                loadPlaylist(!showingTrackInfo && !needRefresh ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.prefix = "Audio515972/playlist_954568_821064_515972";
                Playlist.PlaylistExpander loaded = builder.fromResources(this,
                        R.array.Audio515972_track_files,
                        R.array.Audio515972_track_titles,
                        R.array.Audio515972_track_descriptions,
                        R.array.Audio515972_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already in progress. On a fresh start only the flags are worked out, and
            // the spinner resumes if the manager is expanding; the broadcast sent when the manager
            // finishes fills the list.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable =
                        Playlist.resourcesLoaded(this,
                                R.array.Audio515972_track_types,
                                R.array.Audio515972_track_files);
            }
            if (Audio515972_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        {
            // The default display's rotation is recorded once, at creation.
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

            if (display != null)
                lastRotation = display.getRotation();
        }
        // -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // real ones.
        applyToolbarColors(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    // Binds the player and cache services and registers the three local receivers, each guarded so
    // a repeated start neither binds nor registers twice, then refreshes the controls.
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev821064.app954568.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside, so the cache actions of the row menu reach it.
        if (!cacheBound) {
            // bindService's return stands in for the connection until onServiceConnected confirms
            // it, so onStop unbinds even a binding that is still pending.
            cacheBound = bindService(new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // These are the player broadcasts handled by AudioServiceReceiver. Because
        // CATEGORY_DEFAULT is added, a sent intent matches only with no categories or with that
        // one alone.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.Audio515972.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515972.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515972.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        refreshPlayerUi();
    }

    // Undoes onStart. The playlist is saved unless the manager is already saving, the cache task
    // is cancelled, both services are unbound, the receivers are removed, and the cached title and
    // seek bar views are dropped for the next start.
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio515972_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A binding still pending is unbound too, because bindService already registered the
        // connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        stopBlinking();
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the background re-syncs an expandable playlist with the manager:
        // EXPANDED expands again, SAVED reloads with the one-day age limit, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio515972_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and the player state on every pause, so refreshPlaylistView can
        // scroll back.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onDestroy() {
        // Cancels the track info fetch before the activity goes away; the service field is
        // released last.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the activity as retained across a configuration change; onPause resets the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the dialog, fetch, title and refresh state under the keys onCreate reads. The
        // scroll offset is captured only while the info dialog is showing; otherwise the key is
        // absent and onCreate restores 0.
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);

                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    // Play gives the activity's playlist to the service and starts its current
                    // row, or row 0 without a playlist. Unlike playTrack it does not bind, so
                    // nothing happens until the service is connected.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service holds this playlist, the service moves tracks itself.
                    // Otherwise only the activity's list moves its current index, and the rows are
                    // redrawn to show it, with nothing played.
                    if (isPlaylistPlaying()) {
                        final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            String error = getString(R.string.error_no_playlist);
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(this, error, duration).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlaylistPlaying()) {
                        final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            {
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        } else {
                            String error = getString(R.string.error_no_playlist);
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(this, error, duration).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // The indicator toggles between SEQUENTIAL and SHUFFLE according to the stored
                    // mode and shows a toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // each step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // selectFromParent set to true means the item was handled here; otherwise the superclass
        // gets it.
        boolean selectFromParent = false;
        int id = item.getItemId();

        switch (id) {
            // Share prefers the player's now-playing text when the player is prepared, followed by
            // the current item's web URL; otherwise the activity's current item is described. With
            // nothing to say, the text names the app.
            case R.id.share: {
                String message = "";
                AudioItem audioItem;

                if ((audioService != null) && (audioService.isPrepared())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            (!(title.equals(getString(R.string.no_track))))) {
                        message = getString(R.string.listening_to, title);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(shareIntent);
                }
                selectFromParent = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                selectFromParent = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                selectFromParent = true;
                break;
            }
            // Repeat items are handled only when a playlist exists; without one they go on to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selectFromParent = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selectFromParent = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selectFromParent = true;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the rebuild so the list returns to the same
                // row.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                selectFromParent = true;
                break;
            }
            case R.id.goto_current_track: {
                // This entry only reports that there is no current track.
                String error = getString(R.string.no_current_track);
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, error, duration).show();
                selectFromParent = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                selectFromParent = true;
                break;
            }
            default: {
                break;
            }
        }
        return selectFromParent || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items carry the row position as their id and the action as their group id,
        // as onPlaylistItemContextMenu adds them, and group 6 opens track info. A group that ends
        // with a break here still returns true at the bottom.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean updated = false;
                menuGroups:
                switch (groupId) {
                    // Ringtone
                    case 1: {
                        // Each sound type needs WRITE_SETTINGS first and storage write permission
                        // second. When the first is missing, the user goes to the settings screen
                        // and onActivityResult resumes the request.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, index);
                                return true;
                            }
                            requestWriteSettingsPermission(1, index);
                            return true;
                        }
                        break;
                    }
                    // Notification sound
                    case 2: {
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, index);
                                return true;
                            }
                            requestWriteSettingsPermission(2, index);
                            return true;
                        }
                        break;
                    }
                    // Alarm sound
                    case 3: {
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, index);
                                return true;
                            }
                            requestWriteSettingsPermission(3, index);
                            return true;
                        }
                        break;
                    }
                    // Share
                    case 4: {
                        // Sharing a row uses describeTrack, and falls back to naming the app when
                        // the item has neither a title nor a URL.
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem item2 = playlist.getItem(index);
                                if (item2 != null) {
                                    String message = describeTrack(item2);
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, message);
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
                    }
                    default: {
                        switch (groupId) {
                            // Download and play
                            case 11: {
                                // Download and play: a play intent for this row carries the
                                // playlist id, the manager prefix, the title and a pending intent
                                // that reloads the playlist file. It is wrapped in a PendingIntent
                                // and handed to the cache service with the download, directly when
                                // bound or through a DOWNLOAD intent with AUTOPLAY set. Each
                                // PendingIntent takes its own IdGenerator.next() request code,
                                // which keeps intents that are otherwise equal apart as long as
                                // the codes differ.
                                if (playlist != null) {
                                    AudioItem item2 = playlist.getItem(index);
                                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                                        int requestCode = IdGenerator.next();
                                        Playlist playlist2 = playlist;
                                        String title = item2.title;
                                        Intent playIntent = new Intent("com.mivorio.dev821064.app954568.audio.action.PLAY",
                                                null,
                                                this,
                                                AudioService.class);

                                        playIntent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", index);
                                        playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                                        if (playlist2 != null)
                                            playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_ID", playlist2.id);
                                        playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio515972_PlaylistManager.getActionPrefix());
                                        if ((title != null) && (!title.isEmpty()))
                                            playIntent.putExtra("com.mivorio.dev821064.app954568.extra.TITLE", title);
                                        Intent loadIntent = Audio515972_PlaylistManager.createLoadIntent(this, "Audio515972_playlist.json");

                                        playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);

                                        if (pending != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.download(item2.url, false, true, pending);
                                                // This break leaves only the inner switch, so
                                                // control goes on to the analytics calls and returns
                                                // true.
                                                break;
                                            }
                                            Intent serviceIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);

                                            serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", item2.url);
                                            serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", true);
                                            serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT", pending);
                                            startService(serviceIntent);
                                            break;
                                        }
                                        // No PendingIntent could be made, so nothing is
                                        // downloaded.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            // Download
                            case 12: {
                                // A download without playback goes to the bound cache service, or,
                                // when the service is not bound, as a DOWNLOAD intent with
                                // AUTOPLAY false.
                                if (playlist != null) {
                                    AudioItem item2 = playlist.getItem(index);
                                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(item2.url);
                                            return true;
                                        }
                                        Intent serviceIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", item2.url);
                                        serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);
                                        startService(serviceIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            // Cancel download
                            case 13: {
                                if ((playlist != null) && (audioCacheService != null)) {
                                    AudioItem item2 = playlist.getItem(index);
                                    if (item2 != null) {
                                        audioCacheService.cancelDownload(item2.url);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            // Play local or streaming
                            case 14:
                            // Playing a row, local or streamed, goes through playTrack, the same
                            // way as a tap.
                            case 15: {
                                playTrack(index);
                                break;
                            }
                            // Pause
                            case 16: {
                                // Pause and stop act only on the row the service is currently
                                // playing from this playlist; other rows do nothing.
                                if ((audioService != null) && (playlist != null) &&
                                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.resumePosition = 0;
                                    audioService.setContinuePlayback(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            }
                            // Stop
                            case 17: {
                                if ((audioService != null) && (playlist != null) &&
                                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.resumePosition = 0;
                                    audioService.setContinuePlayback(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            }
                            // Rewind to the start
                            case 18: {
                                // Rewind seeks the player to 0 when this row is playing and resets
                                // the row's saved progress whenever the cache service is bound.
                                // The list is redrawn only when something changed.
                                if ((audioService != null) && (playlist != null)) {
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                        audioService.resumePosition = 0;
                                        audioService.setContinuePlayback(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getItemKey(index), 0);
                                        }
                                        updated = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getItemKey(index), 0);
                                        updated = true;
                                    }
                                    if (updated) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            }
                            // Delete cached file
                            case 19: {
                                // Deleting the cached file goes to the bound cache service, or,
                                // when the service is not bound, as a DELETE intent.
                                if (playlist != null) {
                                    AudioItem item2 = playlist.getItem(index);
                                    if (item2 != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCache(item2.url);
                                            return true;
                                        }
                                        Intent serviceIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", item2.url);
                                        startService(serviceIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            default: {
                                // Unknown groups go to the superclass.
                                return super.onContextItemSelected(item);
                            }
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (playlist != null) {
                // Track info
                AudioItem item2 = playlist.getItem(index);
                // Track info: the row is stored and progress dialog 3 is shown, and
                // onPrepareDialog then starts the fetch.
                if (item2 != null) {
                    item2.type.isLiveStream();
                    pendingItem = item2;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Completes the sound change for the row stored before the prompt when the first result is
        // a grant; a denial does nothing. The pending state is cleared after any code, including
        // codes passed on to the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write settings screen opened by requestWriteSettingsPermission.
        // If the grant is now present, the stored request restarts through setSoundWithPermission,
        // which still checks storage permission; otherwise the request is discarded.
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();

            if (canWrite) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 as the background keeps the controls' background. The text color goes to
        // applyToolbarColors, where -1 means the colors are derived from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    public void onPlaylistItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onPlaylistItemContextMenu(ContextMenu menu, int position) {
        // Builds the row menu with the row position as each item's id. Track info is offered only
        // when the row has an item, and the ringtone entry needs a phone-capable device as well as
        // its flag.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed) {
                    if (isPhoneCapable()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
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
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the trackInfo fields each time it is shown; dialog 3 starts
        // the fetch for pendingItem each time it is prepared.
        switch (id) {
            case 2: {
                // Each section, made of a heading, a divider line and a text, is visible only when
                // its string is non-empty, so the dialog shows just the parts fillTrackInfo
                // supplied.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);

                        titleView.setText(title);
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView content = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (content != null) {
                                content.setText(trackInfoArtist);
                                content.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (content != null) {
                                content.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.album_heading);
                        View line = trackInfoView.findViewById(R.id.album_line);
                        TextView content = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (content != null) {
                                content.setText(trackInfoAlbum);
                                content.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (content != null) {
                                content.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.year_heading);
                        View line = trackInfoView.findViewById(R.id.year_line);
                        TextView content = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (content != null) {
                                content.setText(trackInfoYear);
                                content.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (content != null) {
                                content.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (content != null) {
                                content.setText(trackInfoShoutcast);
                                content.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (content != null) {
                                content.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.description_heading);
                        View line = trackInfoView.findViewById(R.id.description_line);
                        TextView content = (TextView)trackInfoView.findViewById(R.id.description_text);

                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (content != null) {
                                content.setText(trackInfoDescription);
                                content.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The saved scroll is applied in a posted runnable, so it runs
                                    // after the description has been laid out and the content is
                                    // tall enough to scroll.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (content != null) {
                                content.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = this.pendingItem;

                if (item != null) {
                    // A live stream fetches its info from the stream URL unless the last fetch for
                    // that URL failed. A success clears the failure mark, a failure records the
                    // URL, and both results show the dialog.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.url)) {
                            this.pendingItem = item;
                            TrackInfoFetchTask task = new TrackInfoFetchTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoReady(TrackInfo2 info) {
                                    lastBadHtml = null;
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onTrackInfoFailed() {
                                    lastBadHtml = item.url;
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                            pendingTask = task;
                            task.execute(new String[] { item.url });
                            break;
                        }
                        // The URL failed last time, so the dialog opens with only the item's title
                        // and description and without another fetch.
                        showTrackInfo(item, TrackInfo2.empty());
                        break;
                    }
                    this.pendingItem = item;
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
                    // Assets are read from the playlist's audio folder: folder music and file
                    // a.mp3 give music/a.mp3, and a null or empty folder leaves a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String assetName = item.url;
                            String assetFolder = (playlist != null) ? playlist.audioFolder : null;
                            String assetPath = (assetFolder != null) && (!"".equals(assetFolder))
                                    ? assetFolder + "/" + assetName : assetName;

                            pendingFd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[] { pendingFd });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the progress dialog is replaced by
                            // the info dialog with just the item's own title and description.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override public void run() {
                                        removeDialog(3);
                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Any other item gets its info from its URL through StreamInfoTask.
                    StreamInfoTask task = new StreamInfoTask(listener);
                    pendingTask = task;
                    task.execute(new String[] { item.url });
                    break;
                }
                // There is no pending item, as after a cancel, so the progress dialog is just
                // removed.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // Inflated when dialog 2 is created. The platform keeps the dialog, so later shows
                // reuse this view and onPrepareDialog refills it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both mark the dialog as closed, so it is not
                                // brought back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, closes the asset descriptor and clears the pending
                // item. Removing dialog 3 makes the next showDialog build a fresh one, whose
                // preparation starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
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
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }
}
