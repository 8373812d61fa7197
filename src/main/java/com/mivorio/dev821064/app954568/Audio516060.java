/*
 * Runs a playlist screen for a fixed set of audio tracks, with play, pause, seek, previous, next,
 * shuffle and repeat controls. It binds to AudioService for playback and to AudioCacheService for
 * downloads. Local broadcasts from those services and from Audio516060_PlaylistManager drive the
 * UI. The playlist either comes from the manager service, which loads a saved JSON file or expands
 * resource arrays into one, or is built at once from those resource arrays. The activity hands the
 * playlist to the service and keeps the two copies in step. Row context menus set a track as
 * ringtone, notification or alarm sound behind storage and write-settings permission prompts, open
 * a track info dialog, share text, and manage cached downloads.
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
 * Serves as the click listener for the control buttons, and as the item-click and context-menu
 * listener for PlaylistAdapter. refreshPlaylistView passes this same instance as all of them when
 * it creates the adapter, so every row event lands in onPlaylistItemClick or
 * onPlaylistItemContextMenu.
 */
public class Audio516060
    extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    /**
     * File name sent as the FILENAME extra on every load, save and expand request to the playlist
     * manager, and to createLoadIntent for the download-and-play path. All of these must use the
     * same name so they read and write one stored playlist.
     */
    private static final String PLAYLIST_NAME = "Audio516060_playlist.json";
    /**
     * Prefix given to every PlaylistExpander built here, both in expandPlaylist and in the direct
     * resource build in onCreate.
     */
    private static final String PLAYLIST_ID = "Audio516060/playlist_954568_821064_516060";
    /**
     * Cache file merged into the cache service each time it connects, after the service has
     * selected its own data file.
     */
    private static final String CACHE_NAME = "Audio516060_cache.dat";
    private static boolean firstStart = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Starts at -1; onCreate fills it from AppInfo.getAppNameResId while it is still -1, and the
     * share paths pass it to AppInfo.getAppName to build fallback text.
     */
    int accentColor = -1;
    /**
     * Last panel color reported by onToolbarSwatchReady, applied as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * The activity's own playlist. onServiceConnected replaces it with the service's instance when
     * isSameAs matches, so both then share one object. The playlist-manager broadcasts replace it
     * with the loaded or expanded result.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Sound type 1, 2 or 3 (ringtone, notification, alarm) waiting on a permission prompt, or -1
     * when none. It survives the confirm dialog, the system settings screen and the runtime
     * permission callback, and each outcome resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row the pending sound request applies to; set and cleared together with
     * pendingRequestCode.
     */
    private int pendingItemIndex = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation and compared with the no_track string to decide whether a newer title may
     * overwrite it.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reused toast, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Tint for the active controls; both colors start equal and applyThemeColors recomputes them
     * from the toolbar theme or the swatch color.
     */
    private int activeColor = 0xDFffffff;
    private int inactiveColor = 0xDFffffff;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so onStart and playTrackAt do not bind a second time while a
     * bind is still in flight; onStop clears it together with serviceBound.
     */
    private boolean bindPending = false;
    /**
     * Holds the bindService return value, then the connection status; onStop unbinds only when it
     * is true.
     */
    private boolean cacheBound;
    /**
     * These flags decide which entries onPlaylistItemContextMenu adds and whether
     * onContextItemSelected acts on them; with shareEnabled false the share entry never appears.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a null field means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when the framework asks to retain a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Menu item for the refresh action, present only when the menu was built with
     * needRefreshAction; the refresh animation expands and collapses it.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * starts it once refreshItem is found. It is saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Decides whether the refresh item stays in the options menu; true whenever the playlist comes
     * from the expandable resources.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.resourcesLoaded reports the track arrays. It selects the manager-service
     * load path in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the service and the playlist are ready;
     * onServiceConnected and refreshPlaylistView clear it after one attempt.
     */
    private boolean autoPlayPending;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheTask;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Bound cache service, or null before the first connection; download and delete actions fall
     * back to starting the service with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Phase of the paused-time blink; the blink runnable flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * The seek bar, play button and time and title views are looked up lazily on first use. onStop
     * drops seekBar and trackTitleView so they are looked up again after the activity returns.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Track info dialog state. The strings fill the dialog in onPrepareDialog and all are saved in
     * onSaveInstanceState, so an open dialog comes back with its content and scroll position after
     * recreation.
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
     * Item whose info is being fetched while the progress dialog is up; saved as a parcelable so a
     * restart can resume the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Asset descriptor opened for AssetInfoTask; closed when the progress dialog is cancelled.
     */
    AssetFileDescriptor infoFd;
    /**
     * URL of the last live stream whose metadata fetch failed; isNewHtml compares against it so
     * that URL is not fetched again. Declared volatile so a write from another thread is seen by
     * the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper;
     * showTrackInfo and the info fetch paths post dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. It is consumed by whichever of onServiceConnected or refreshPlaylistView finds
     * both the service and the playlist first.
     */
    private int autoPlayTrack = -1;

    /**
     * Service instance taken from the binder; null until the first connection and again after
     * onDestroy.
     */
    private AudioService audioService;
    /**
     * Each tick flips the current-time view between visible and invisible so the time flashes
     * while paused; stopBlinking stops the timer and forces the view back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Receives the AudioService binder; on connection it reconciles this activity's playlist with
     * the service's and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder service) {
            // The instance comes from the binder's reference field, so the later null checks on
            // audioService cover a reference that yields null.
            audioService =
                (AudioService) ((ServiceBinder)service).reference.get();
            serviceBound = true;

            // Refreshes the UI before the playlist reconciliation; isPlayingCurrentPlaylist
            // already compares against the service's playlist at this point.
            updatePlaybackUi();

            // Restarts the time blink when the service is paused on this activity's playlist,
            // because the Paused broadcast may have arrived while the activity was stopped.
            if ((audioService != null) && isPlayingCurrentPlaylist()
                && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service takes this playlist as is; the resume position is reset to
                    // 0 and continued playback is switched off.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        // The service has no playlist yet
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                    } else {
                        // When the service already holds an equivalent playlist, the activity
                        // adopts the service's instance and points the adapter at it, so row state
                        // and current index come from the object the service is actually using.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);

                            final PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // An explicit launch track wins over the generic auto-play of track 0. Both
                    // markers are cleared here, so a later refreshPlaylistView will not play a
                    // second time.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Indicators follow the stored preferences, not the service, so they stay consistent
            // with the menus.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            // Only the flag is cleared; audioService keeps the stale instance until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binder and merges this activity's cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder service) {
            audioCacheService =
                (AudioCacheService) ((ServiceBinder)service).reference.get();
            cacheBound = true;

            // The service's data file is selected before this activity's cache is merged into it;
            // merging first would target whatever file was selected before.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache(CACHE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            cacheBound = false;
            // Dropping cacheTask here ensures no session outlives the connection it used.
            cacheTask = null;
        }
    };

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Returns quietly once the service is gone or onStop has nulled seekBar, which ends
            // the once-a-second loop.
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            // A position of -1 shows as 0:00 in the time text.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Posts itself again only while the service reports playing, so pausing or stopping
            // ends the loop; updatePlaybackUi starts it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share text for one item, wrapped in the listening_to string, or returns "" when
     * there is nothing to show. For title "Song", artist "A", no album and year "1999", the inner
     * text becomes "Song (A, 1999)". An item with a web URL also gets " " plus the URL appended.
     * An item without a title uses its URL alone. A null item, or a null or empty URL in that
     * case, returns "" so callers can substitute the app name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title;

        if (item != null) {
            title = item.title;
            boolean hasTitle = (title != null) && (title.length() > 0);
            if (hasTitle) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Example now-playing string
                // Title (Artist, Album)
                if (hasArtist || hasAlbum || hasYear) {
                    // Only the parts present are joined, with ", " between them; for album "B"
                    // alone this gives "Song (B)".
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            title = title + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }

                String urlStr = item.url;
                // title is non-empty on this branch, so the URL is always joined with a space
                // here.
                if (item.hasWebUrl()) {
                    if (title.length() > 0) {
                        title += " " + urlStr;
                    } else {
                        title = urlStr;
                    }
                }
            } else {
                // With no title, the bare URL is used and no web-URL suffix is added.
                title = item.url;
                if ((title == null) || (title.length() == 0)) {
                    title = "";
                } else {
                    title = item.url;
                }
            }
        } else {
            title = "";
        }

        return (title.length() > 0) ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Records the request and, when storage permission is already granted, sets the sound at once:
     * 1 is ringtone, 2 is notification and 3 is alarm. Any other type does nothing but clear the
     * pending state. Otherwise it shows a rationale dialog first when Android asks for one, or
     * requests the permission directly. The request code is the type, so
     * onRequestPermissionsResult can map the answer back.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
            case 1: {
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            }

            // Cleared after an immediate set, so a later onActivityResult does not replay this
            // request.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
            return;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener positiveListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        // Uses the stored pendingRequestCode as the permission request code, so
                        // the result lands in the case for the same sound type.
                        case DialogInterface.BUTTON_POSITIVE: // Allow
                            {
                                ActivityCompat.
                                    requestPermissions(Audio516060.this,
                                                       new String[] {
                                                           Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                       },
                                                       pendingRequestCode);
                                break;
                            }
                        // Cancel and any other button abandon the request by clearing both pending
                        // fields.
                        case DialogInterface.BUTTON_NEGATIVE: // Deny
                        default:
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };
            // Back or an outside touch abandons the request the same way as Cancel.
            DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
            showConfirmDialog(message, positiveListener, cancelListener);

            return;
        }

        // No rationale needed: asks immediately, with the sound type as request code.
        ActivityCompat.requestPermissions(this,
                                          new
                                          String[] {
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE
                                          },
                                          type);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge unchanged
     * as milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the not-loaded case falls through to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new
            Intent("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.action.LOAD", null,
                   Audio516060.this,
                   Audio516060_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the fetch state at once, then on the handler thread closes the progress dialog (id
     * 3), fills the track info fields and opens the info dialog (id 2). Artist, album and year are
     * set to "" so onPrepareDialog hides those sections for this kind of result.
     */
    private void showTrackInfo(final AudioItem item,
                               final TrackInfo2 info) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    final String metadataSeparator = System.getProperty("line.separator");
                    String trackInfoFullText;
                    // empty() is compared by reference, so only the shared empty instance, or
                    // null, counts as having no metadata.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        if (info.getSongTitle().length() > 0) {
                            // With a song title from the stream, the dialog title shows the item
                            // title, a blank line, then the song title.
                            trackInfoTitle = item.title + metadataSeparator + metadataSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Stream status text: online or offline, then current and unique
                        // listeners, peak listeners, max listeners and bitrate, each on its own
                        // line using the platform line separator.
                        int online = info.online;
                        trackInfoFullText = getString((online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoFullText += metadataSeparator;
                        trackInfoFullText += getString(R.string.metadata_current_listeners,
                                                       info.currentListeners, info.uniqueListeners);
                        trackInfoFullText += metadataSeparator;
                        trackInfoFullText += getString(R.string.metadata_peak_listeners,
                                                       info.peakListeners);
                        trackInfoFullText += metadataSeparator;
                        trackInfoFullText += getString(R.string.metadata_max_listeners,
                                                       info.maxListeners);
                        trackInfoFullText += metadataSeparator;
                        trackInfoFullText += getString(R.string.metadata_bitrate,
                                                       info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoFullText = "";
                    }
                    trackInfoShoutcast = trackInfoFullText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE only recolors the button and keeps its drawable. SEQUENTIAL and any other mode reset
     * the shuffle icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
            case SEQUENTIAL: {
                indicator.
                    setImageDrawable(getResources().
                                     getDrawable(R.drawable.
                                                 ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                indicator.
                    setImageDrawable(getResources().
                                     getDrawable(R.drawable.
                                                 ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, persists the mode and shows the message if it is non-empty. The options menu
     * passes null so that path stays silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist =
            (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When the service's playlist already shares its order with the local one, the local
            // shuffle has already reordered it, so it is not shuffled a second time into a
            // different order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = (playlist != null) ?
                    !servicePlaylist.sharesOrderWith(playlist) : true;
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE with commit, which writes synchronously before the
                // toast; getShuffleMode reads it back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS keeps the plain repeat icon with the
     * active tint; OFF and any other value use the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
            case OFF: {
                indicator.
                    setImageDrawable(getResources().
                                     getDrawable(R.drawable.
                                                 ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                indicator.
                    setImageDrawable(getResources().
                                     getDrawable(R.drawable.
                                                 ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                indicator.
                    setImageDrawable(getResources().
                                     getDrawable(R.drawable.
                                                 ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getThemeColor(this,
                                                                  R.attr.colorPrimary));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                indicator.
                    setImageDrawable(getResources().
                                     getDrawable(R.drawable.
                                                 ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, updates the indicator, stores
     * it under REPEAT_MODE and shows the message if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons get the same click listener, which tells them apart by the which argument. The
     * cancel listener covers dismissal by back or outside touch, which fires no button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener
                                   positiveListener,
                                   DialogInterface.OnCancelListener
                                   cancelListener) {
        android.support.v7.app.AlertDialog dialog =
            new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).
            setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).
            setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * The pause button shows only when the service is playing this activity's playlist, so audio
     * from another playlist leaves the play button visible. Exactly one of the two buttons is
     * visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the service's path for the file on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * A null URL yields false, so it is never fetched; any other URL counts as new unless it
     * equals the one that last failed.
     */
    private boolean isNewHtml(String newHtml) {
        return (newHtml != null) ? !newHtml.equals(lastBadHtml) : false;
    }

    /**
     * Stores the pending request, then offers to open the system write-settings screen for this
     * package under request code 50. onActivityResult checks the permission again and replays
     * setSoundWithPermission with the stored type and row.
     */
    private void requestSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: // Allow
                        {
                            Intent intent =
                                new
                                Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev821064.app954568"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                    case DialogInterface.BUTTON_NEGATIVE: // Deny
                    default:
                        {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            };
        showConfirmDialog(message, positiveListener, cancelListener);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. The receivers assign the
     * playlist field before calling, so the isEqualTo check compares the service's playlist with
     * the new one. If the two differ and isSameAs also fails, the service keeps what it has.
     * Otherwise the service's current track is carried over and its playback state is copied. With
     * no service playlist, the new one is set directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refreshState();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still points at the item being
                    // played. Otherwise the item is looked up in the new list, first as an item
                    // and then by URL. For example, a track at service index 3 that now sits at
                    // position 5 resolves to 5.
                    if ((index == -1)
                        || !AudioItem.areSame(servicePlaylist.getItem(index),
                                                  audioService.getCurrentItem())) {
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
                    // An index of -1, or one out of range for the new list, leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Ignores null or empty messages; otherwise shows the message through the shared toast.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * A color of -1 means derive the active color as the contrast of the toolbar theme's color;
     * any other value is used directly. The inactive color blends the theme color with the active
     * one. Shuffle and repeat start with the inactive tint here, and the indicator updates recolor
     * them per mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResourceId =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                int style =
                    ThemeUtils.getThemeColor(this, themeResourceId);
                color = ThemeUtils.contrastColor(style);
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // Without a toolbar theme attribute, inactive stays equal to active.
        inactiveColor = activeColor;
        int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            int style =
                ThemeUtils.getThemeColor(this, themeResourceId);
            inactiveColor = ThemeUtils.blendColors(style, activeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusCurrent = (TextView)findViewById(R.id.track_title);
        if (statusCurrent != null) {
            statusCurrent.setTextColor(activeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator =
            (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony for the ringtone type. The first failed check shows a toast and stops. Otherwise
     * SetRingtoneService gets the item, the playlist's audio folder and the type. Callers pass
     * only the three RingtoneManager types, which getSoundTypeName accepts.
     */
    private void setRingtoneFromItem(int index, int type) {
        final String extStorageState = Environment.getExternalStorageState();
        final boolean extStorageMounted =
            Environment.MEDIA_MOUNTED.equals(extStorageState);
        if (!extStorageMounted) {
            Toast.makeText(this,
                           getString(R.string.
                                     unable_to_set_no_external_storage,
                                     getSoundTypeName(type)),
                           Toast.LENGTH_LONG).
                show();
            return;
        }

        if (playlist != null) {
            AudioItem item =
                playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                                   getString(R.string.
                                             unable_to_set_live_stream,
                                             getSoundTypeName(type)),
                                   Toast.LENGTH_LONG).
                        show();
                    return;
                }

                boolean hasTelephony = hasTelephony();
                // Notification and alarm sounds are still allowed on devices without telephony;
                // only the ringtone is refused.
                if (!hasTelephony && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                                   getString(R.string.
                                             unable_to_set_ringtone_on_wifi),
                                   Toast.LENGTH_LONG).
                        show();
                    return;
                }

                Intent intent =
                    new Intent(this,
                               SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this,
                               getString(R.string.error_could_not_get_selected_item),
                               Toast.LENGTH_LONG).
                    show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.error_no_playlist),
                           Toast.LENGTH_LONG).
                show();
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the local current index, then starts playback of the adapter's item only when both the
     * item and the service exist. The service first gets this playlist, a zero resume position and
     * continued playback turned off. If the service is not yet connected nothing happens;
     * auto-play then waits on autoPlayTrack for the connection.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item =
            (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setContinuePlayback(false);

                Intent intent =
                    new Intent(audioService.getPlayAction(),
                               null,
                               this,
                               audioService.getClass());
                intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", index);
                startService(intent);

                // Forgets the cached title view so the next setTrackTitle looks it up again.
                trackTitleView = null;

                // When unbound, it binds with the play intent and marks the bind pending, so
                // onStart does not issue a second bind.
                if (serviceBound) {
                    updatePlaybackUi();
                } else {
                    bindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String buildEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch(type) {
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

        return getString(stringId);
    }

    /**
     * statusText is updated even when the view is missing, so the value saved in
     * onSaveInstanceState stays current.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The base playlist carrying the ID prefix, modes and owner class is handed over
     * through the manager's static setter before the service starts, since the intent carries only
     * resource IDs. The refresh animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(),
                                   Audio516060_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.prefix = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio516060_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio516060_track_files);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio516060_track_titles);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio516060_track_descriptions);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio516060_track_types);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist. It
     * restores the scroll position saved by savePlaybackState, then handles pending auto-play once
     * both the playlist and the service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio516060);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scroll to first visible item, or zero if not set.
            int firstVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);

                // Auto-play starts only when the service is stopped, or is paused on a different
                // playlist. If the service is playing anything, the requested track is not forced
                // on the user.
                if (audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                // The launch track is consumed even when the service was busy and nothing played,
                // so it is tried only once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending, the method returns before the autoPlayPending reset.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; the scroll and track position
     * go to the activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev821064.app954568.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default. When prefs exist, the mode is always non-null, and a
     * stored string that is not a constant name makes valueOf throw. The playlist, service and OFF
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode =
            (prefs != null) ?
            Playlist.RepeatMode.valueOf(prefs.
                                        getString("REPEAT_MODE",
                                                  Playlist.RepeatMode.OFF.
                                                  name())) :
            null;
        if (mode != null) {
        } else if (playlist != null) {
            mode = playlist.repeatMode;
        } else if (audioService != null) {
            mode = audioService.getRepeatMode();
        } else {
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode =
            (prefs != null) ?
            Playlist.ShuffleMode.valueOf(prefs.
                                         getString("PLAYLIST_MODE",
                                                   Playlist.
                                                   ShuffleMode.
                                                   SEQUENTIAL.name())) :
            null;
        if (mode != null) {
        } else if (playlist != null) {
            mode = playlist.shuffleMode;
        } else if (audioService != null) {
            mode = audioService.getShuffleMode();
        } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), and with a playlist its
     * player state and current index. It runs in onPause and before a manual refresh, so
     * refreshPlaylistView can scroll back to the same row.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int firstVisibleIndex =
            layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleIndex == -1) {
            firstVisibleIndex = 0;
        }
        SharedPreferences activityPrefs =
            getPreferences(Context.MODE_PRIVATE);
        if (activityPrefs != null) {
            SharedPreferences.Editor editor = activityPrefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack",
                                  playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * False when either side is missing; otherwise it defers to Playlist.isSameAs against the
     * service's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null)
            ? playlist.isSameAs(audioService.getPlaylist()) : false;
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so it always reports true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of NONE makes it
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before the options menu exists, the request is remembered and onCreateOptionsMenu starts the
     * animation.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartPending = false;
    }

    /**
     * Looks up the seek bar again on each call. While the service plays this playlist, it enables
     * seeking, sets max to the duration, shows position, total time and title, and starts the
     * progress loop if playing. Otherwise it resets everything to the no-track state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when none is shown yet or it still reads no_track, so
                // a title set by a broadcast is not overwritten.
                if ((trackTitleView == null)
                    || (statusText == null)
                    || statusText.equals(getString
                                         (R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String noTimeText = "0:00";
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText(noTimeText);
                }

                int duration = audioService.getDuration();
                setTotalTimeText((duration != -1) ?
                                 TimeFormatter.format(duration) :
                                 noTimeText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is installed on every refresh. User drags seek the service only while
            // it plays this playlist; the time text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            String timeText = "0:00";
            setCurrentTimeText(timeText);
            setTotalTimeText(timeText);

            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Redraws the rows against the reset state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist travels through the manager's static setter, not the intent, so it must be set
     * before the SAVE service starts.
     */
    private void savePlaylist() {
        Intent intent =
            new Intent("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.action.SAVE", null,
                       Audio516060.this,
                       Audio516060_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME",
                        PLAYLIST_NAME);
        Audio516060_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Only when the time view has been looked up; the view is forced back to visible so a blink
     * does not leave it hidden.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPlaylistItemClick(int index) {
        // Negative positions from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group ID selects the action and its item ID carries the row position;
     * onContextItemSelected reads both back. Group 6 opens track info and appears only with a
     * non-null item. Groups 1 to 3 match the sound types used by setSoundWithPermission.
     */
    @Override
    public void onPlaylistItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            boolean hasTelephony = hasTelephony();
            // The ringtone entry also requires telephony, matching the check in
            // setRingtoneFromItem.
            if (ringtoneEnabled && hasTelephony) {
                menu.add(1, position, 0,
                         R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio516060_activity_title);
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
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen. If the permission is now
        // granted, the stored request re-enters setSoundWithPermission, which may still ask for
        // storage permission. Otherwise the request is dropped.
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if ((pendingRequestCode != -1)
                    && (pendingItemIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play hands the playlist to the service and plays its current
     * index, or 0 without a playlist. Pause and stop forward to the service. Previous and next go
     * to the service when it plays this playlist; otherwise they move only the local index and
     * redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
     * OFF.
     */
    @Override
    public void onClick(View view) {
        int id;
        if (view != null) {
            id = view.getId();
        } else {
            return;
        }
        if (id == R.id.play) {
            // Without a connected service, the play tap does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent =
                    new Intent(audioService.getPlayAction(),
                               null,
                               this,
                               audioService.getClass());
                intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.
                    putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE",
                             0);
                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getPauseAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getStopAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent =
                    new Intent(audioService.getPreviousAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                               getString(R.string.
                                         error_no_playlist),
                               Toast.LENGTH_LONG).
                    show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent =
                    new Intent(audioService.getNextAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                               getString(R.string.
                                         error_no_playlist),
                               Toast.LENGTH_LONG).
                    show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
            case OFF: {
                mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, getString(R.string.repeating_current_song));
                break;
            }
            case ONE_TRACK: {
                mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, getString(R.string.repeating_all_songs));
                break;
            }
            case ALL_TRACKS: {
                mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, getString(R.string.repeat_is_off));
                break;
            }
            }
        }
    }

    /**
     * The item ID is the row index (-1 defers to the superclass) and the group ID picks the
     * action. A disabled feature breaks out of its case and still reports the item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        AudioItem playlistItem;
        switch (groupId) {
        case 1: {
            if (!ringtoneEnabled) {
                break;
            }
            // With write-settings access, storage permission is handled next; without it, the
            // settings screen is offered first, and its result replays this request.
            if (canWriteSettings()) {
                setSoundWithPermission(1, index);
            } else {
                requestSettingsPermission(1, index);
            }
            return true;
        }
        case 2: {
            if (!notificationEnabled) {
                break;
            }
            if (canWriteSettings()) {
                setSoundWithPermission(2, index);
            } else {
                requestSettingsPermission(2, index);
            }
            return true;
        }
        case 3: {
            if (!alarmEnabled) {
                break;
            }
            if (canWriteSettings()) {
                setSoundWithPermission(3, index);
            } else {
                requestSettingsPermission(3, index);
            }
            return true;
        }
        case 4: {
            if (!shareEnabled) {
                break;
            }

            Intent intent = null;

            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    // Without any track text, the app name is shared instead.
                    String nowPlayingText = buildNowPlayingText(selectedItem);
                    if (nowPlayingText.length() == 0) {
                        String springColor =
                            AppInfo.getAppName(this, accentColor);
                        nowPlayingText = getString(R.string.listening_to, springColor);
                    }
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                } else {
                    Toast.makeText(this,
                                   getString(R.string.error_could_not_get_selected_item),
                                   Toast.LENGTH_LONG).
                        show();
                }
            } else {
                Toast.makeText(this,
                               getString(R.string.error_no_playlist),
                               Toast.LENGTH_LONG).
                    show();
            }

            if (intent != null) {
                startActivity(intent);
                return true;
            }
            break;
        }
        // Stores the item and opens the progress dialog; onPrepareDialog for id 3 starts the
        // actual fetch.
        case 6:
            {
                if (playlist != null) {
                    playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        playlistItem.type.isLiveStream();
                        trackInfoItem = playlistItem;
                        showDialog(3);
                    }
                }
                return true;
            }
        case 11: // "Download & Play"
            {
                // Only cacheable items that are not live streams are downloaded; others are
                // ignored but still reported as handled.
                if ((playlist != null)
                        && (playlistItem = playlist.getItem(index)) != null
                        && playlistItem.isCacheable()
                        && !playlistItem.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code from IdGenerator, so a new
                    // download does not reuse an earlier PendingIntent that compares equal to it.
                    final int requestCode = IdGenerator.next();
                    Playlist pl = playlist;
                    String title = playlistItem.title;

                    // The play intent carries the track index, the playlist ID, the manager
                    // prefix, an optional title and a PendingIntent for reloading the playlist,
                    // which lets the service start playback after the download without this
                    // activity.
                    Intent autoPlayIntent =
                        new Intent("com.mivorio.dev821064.app954568.audio.action.PLAY", null, Audio516060.this,
                                   AudioService.class);
                    autoPlayIntent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", index);
                    autoPlayIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE",
                                            0);
                    if (pl != null) {
                        autoPlayIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_ID", pl.id);
                    }
                    autoPlayIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio516060_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        autoPlayIntent.putExtra("com.mivorio.dev821064.app954568.extra.TITLE", title);
                    }

                    Intent loadPlaylistIntent =
                        Audio516060_PlaylistManager.createLoadIntent(Audio516060.this,
                                                                     PLAYLIST_NAME);
                    autoPlayIntent.
                        putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT",
                                 PendingIntent.getService(Audio516060.this,
                                                          IdGenerator.next(),
                                                          loadPlaylistIntent, 0));
                    PendingIntent playIntent =
                        PendingIntent.getService(Audio516060.this, requestCode,
                                                 autoPlayIntent, 0);
                    if (playIntent != null) {
                        // Uses the bound service when available; otherwise it starts the cache
                        // service with the same URL, auto-play flag and play intent as extras.
                        if (audioCacheService != null) {
                            audioCacheService.download(playlistItem.url,
                                                            false,
                                                            true,
                                                            playIntent);
                        } else {
                            Intent serviceIntent =
                                new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI",
                                                   playlistItem.url);
                            serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY",
                                                   true);
                            serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT",
                                                   playIntent);
                            startService(serviceIntent);
                        }
                    } else {
                        Toast.makeText(this,
                                       R.string.error_unable_to_start_audio_service,
                                       Toast.LENGTH_LONG).
                            show();
                        return true;
                    }

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                return true;
            }
        case 12: // "Download"
            {
                if ((playlist != null)
                        && (playlistItem = playlist.getItem(index)) != null
                        && playlistItem.isCacheable()
                        && !playlistItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(playlistItem.url);
                    } else {
                        Intent intent =
                            new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null,
                                       getApplicationContext(),
                                       AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI",
                                        playlistItem.url);
                        intent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;
            }
        case 13: // "Cancel Download"
            {
                if ((playlist != null) && (audioCacheService != null)
                    && (playlistItem = playlist.getItem(index)) != null) {
                    audioCacheService.cancelDownload(playlistItem.url);
                }
                return true;
            }
        case 14: // "Play"
        case 15: // "Play"
            {
                playTrackAt(index);

                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            }
        case 16: // "Pause"
            {
                if ((audioService != null) && (playlist != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Pause, stop and reset act on the service only when it plays this playlist
                    // and the row is that playlist's current index.
                    boolean isCurrent =
                        playlist.isSameAs(servicePlaylist) ?
                        playlist.isCurrentIndex(index) : false;
                    if (isCurrent) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent =
                            new Intent(audioService.getPauseAction(),
                                       null,
                                       Audio516060.this,
                                       audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
        case 17: // "Stop"
            {
                if ((audioService != null) && (playlist != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isCurrent =
                        playlist.isSameAs(servicePlaylist) ?
                        playlist.isCurrentIndex(index) : false;
                    if (isCurrent) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent =
                            new Intent(audioService.getStopAction(),
                                       null,
                                       Audio516060.this,
                                       audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
        case 18: // "Reset"
            {
                if ((audioService != null) && (playlist != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isCurrent =
                        playlist.isSameAs(servicePlaylist) ?
                        playlist.isCurrentIndex(index) : false;
                    boolean changed = false;
                    if (isCurrent) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        // A current track is rewound in the service, and its saved cache progress,
                        // keyed by getItemKey, is reset to 0. Other rows reset only the cache
                        // progress, and only when the cache service is bound.
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.
                                setProgress(playlist.getItemKey(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.
                            setProgress(playlist.getItemKey(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
        case 19: // "Delete Cache"
            {
                if ((playlist != null) && (playlistItem = playlist.getItem(index)) != null) {
                    // Deletes through the bound service, or else by starting the cache service
                    // with a DELETE intent.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(playlistItem.url);
                    } else {
                        Intent intent =
                            new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DELETE", null,
                                       getApplicationContext(),
                                       AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI",
                                        playlistItem.url);
                        startService(intent);
                    }
                }
                return true;
            }
        default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Reached only through the break of a disabled sound or share case.
        return true;
    }

    /**
     * Wires the controls and list, restores the saved dialog and refresh state, then picks a
     * playlist source. While the manager is idle, expandable resources are loaded through the
     * manager, and other resources are built into a playlist directly. While the manager is busy,
     * the result arrives later through the broadcast receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager =
            LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio516060_activity_title);

        ViewStub controls =
            (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            // The control bar layout is inflated into the stub; if inflation yields nothing, the
            // stub is hidden.
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(-1);
            Object view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator =
            (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoLoading = false;
        // Restores the track info dialog state, the last failed stream URL, any in-progress fetch
        // item, the title and the refresh flags from the same keys onSaveInstanceState writes.
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");
            trackInfoItem =
                (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoLoading = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launch extras are read only on a fresh start, so recreation does not replay the
        // auto-play track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack =
                intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification",
                                   false);
        }

        autoPlayPending = false;

        if (!Audio516060_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.resourcesLoaded(this,
                                           R.array.Audio516060_track_types,
                                           R.array.Audio516060_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload the saved playlist only if it is older than a day, unless track info is pending.
                long maxAge =
                    (!showingTrackInfo && !trackInfoLoading) ?
                    86400000L : 0L;
                // The chosen maxAge is passed unchanged as MAX_AGE_MILLISECS; while track info is
                // open or loading, 0 is passed instead of a day.
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // Resource playlists that are not expandable are built synchronously with the
                // stored modes and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.prefix = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceExpander =
                    expander.fromResources(this,
                                           R.array.Audio516060_track_files,
                                           R.array.Audio516060_track_titles,
                                           R.array.Audio516060_track_descriptions,
                                           R.array.Audio516060_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A busy manager leaves the playlist field unset; a fresh start still decides from the
            // resources whether the refresh action is shown.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.
                    resourcesLoaded(this, R.array.Audio516060_track_types,
                                      R.array.Audio516060_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio516060_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adSectionLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adSectionLayout);

        Display defaultDisplay =
            ((WindowManager)getSystemService(WINDOW_SERVICE)).
            getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 derives colors from the toolbar theme; onToolbarSwatchReady may later replace them
        // with the swatch's icon color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info, built once around an inflated view kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Dialog 3 is the indeterminate progress shown while
     * info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2: {
            LayoutInflater li = LayoutInflater.from(this);
            trackInfoView =
                li.inflate(R.layout.audio_track_info, null);

            android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // OK and cancel both clear the flag, so the dialog does not reopen after
                        // recreation.
                        showingTrackInfo = false;
                    }
                });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

            android.support.v7.app.AlertDialog dialog = builder.create();
            return dialog;
        }
        case 3: {
            ProgressDialog dlg = new ProgressDialog(this);
            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);
            // Cancelling while a fetch runs stops the task, closes any asset descriptor and
            // removes the dialog, so the next request builds it afresh.
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            if (infoFd != null) {
                                try {
                                    infoFd.close();
                                } catch (IOException exc) {
                                    // already closed
                                }
                                infoFd = null;
                            }
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            return dlg;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Drops the share item unless showShareAction is set, and drops the refresh item unless
     * needRefreshAction is set. A refresh animation requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,
                         menu);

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
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adSectionLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adSectionLayout);
    }

    /**
     * Cancels any running info fetch and drops the service reference, so callbacks that arrive
     * later find no service.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items are marked handled once the mode is set. Repeat items count as handled only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                handled = true;
                break;
            }
        case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode =
                    Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                handled = true;
                break;
            }
        case R.id.repeat_mode_off:
            {
                if (handled = (playlist != null)) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                break;
            }
        case R.id.repeat_mode_single:
            {
                if (handled = (playlist != null)) {
                    Playlist.RepeatMode mode =
                        Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
        case R.id.repeat_mode_all:
            {
                if (handled = (playlist != null)) {
                    Playlist.RepeatMode mode =
                        Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
        case R.id.refresh:
            {
                // The scroll position is saved before the expansion replaces the list, so
                // refreshPlaylistView can restore it.
                savePlaybackState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        // Only shows a toast; the list is not scrolled.
        case R.id.goto_current_track:
            {
                Toast.makeText(this,
                               getString(R.string.no_current_track),
                               Toast.LENGTH_LONG).
                    show();
                handled = true;
                break;
            }
        case R.id.share:
            {
                String shareText = "";
                // A prepared service supplies its now-playing text, plus the URL for web streams.
                // Otherwise the playlist's current item is formatted, and when both give nothing,
                // the app name is used.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                        && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    boolean isStream = (currentItem != null) && currentItem.hasWebUrl();
                    if (isStream) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if ((playlist != null)
                           && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }
                if (shareText.length() == 0) {
                    String streamTitle = AppInfo.getAppName(this, accentColor);
                    shareText = getString(R.string.listening_to, streamTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            }
        case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getStopAction(),
                                   null,
                                   this,
                                   audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        // Unhandled items go to the superclass.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Saves the scroll and track position on every pause.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 fills the title and toggles each of the artist, album, year, stream-status and
     * description sections, showing heading, divider and text only when the text is non-empty.
     * Dialog 3 starts the info fetch suited to the stored item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView =
                        (TextView)trackInfoView.
                        findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        String title =
                            ((trackInfoTitle != null) &&
                             (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    View artistHeadingView =
                        trackInfoView.
                        findViewById(R.id.artist_heading);
                    View artistLineView =
                        trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView =
                        (TextView)trackInfoView.
                        findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                    View albumHeadingView =
                        trackInfoView.
                        findViewById(R.id.album_heading);
                    View albumLineView =
                        trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView =
                        (TextView)trackInfoView.
                        findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                    View yearHeadingView =
                        trackInfoView.
                        findViewById(R.id.year_heading);
                    View yearLineView =
                        trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView =
                        (TextView)trackInfoView.
                        findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                    View shoutcastHeadingView =
                        trackInfoView.
                        findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView =
                        (TextView)trackInfoView.
                        findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                    View descriptionHeadingView =
                        trackInfoView.
                        findViewById(R.id.description_heading);
                    View descriptionLineView =
                        trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView =
                        (TextView)trackInfoView.
                        findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.
                                findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog's layout pass;
                                // scrolling earlier would have no content height to scroll into.
                                scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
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
                }
                break;
            }
        case 3:
            {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams use TrackInfoFetchTask on the URL, unless that URL failed
                    // before, in which case the empty result is shown at once. Other items read
                    // tags through AssetInfoTask for assets, or StreamInfoTask for the URL.
                    boolean isLive = item.type.isLiveStream();
                    if (isLive) {
                        if (isNewHtml(item.url)) {
                            trackInfoItem = item;
                            TrackInfoTask.Listener metadataListener =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfoReady(TrackInfo2 info) {
                                        showTrackInfo(item, info);
                                    }

                                    @Override
                                    public void onTrackInfoFailed() {
                                        // Remembered so reopening info for this stream skips the
                                        // fetch and shows the empty result directly.
                                        lastBadHtml = item.url;
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                };
                            TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(metadataListener);
                            infoTask = fetchTask;
                            fetchTask.execute(new String[] { item.url });
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoTask.Listener infoListener =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoReady(TrackInfo2 info) {
                                    onTrackInfoLoaded(info.title, info.artist, info.album, info.year);
                                }

                                @Override
                                public void onTrackInfoFailed() {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }

                                // Closes the progress dialog and shows the info dialog with the
                                // tags found. The item title is used when the tag title is empty,
                                // and the stream-status section is left empty.
                                public void onTrackInfoLoaded(String title, String artist,
                                                              String album, String year) {
                                    removeDialog(3);
                                    infoTask = null;
                                    trackInfoItem = null;
                                    trackInfoTitle = ((title != null) && (title.length() > 0)) ?
                                        title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            };

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            infoTask = assetTask;

                            try {
                                String filename = item.url;
                                // Asset paths are prefixed with the playlist's audio folder when
                                // it is set: folder "audio" and URL "a.mp3" open "audio/a.mp3".
                                String folder = (playlist != null) ? playlist.audioFolder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                infoFd = afd;
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException exc) {
                                exc.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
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
                            StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[] { item.url });
                        }
                    }
                } else {
                    // With no item to fetch, for example after recreation, the progress dialog is
                    // removed through a post instead of inside this callback.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the radio item matching the stored shuffle and repeat modes each time the menu opens;
     * an unknown repeat value checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int selection;

        MenuItem shuffleModeParent =
            menu.findItem(R.id.shuffle_mode);
        if (shuffleModeParent != null) {
            SubMenu shuffleModeMenu =
                shuffleModeParent.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode =
                    getShuffleMode();
                if (shuffleMode
                    == Playlist.ShuffleMode.SEQUENTIAL) {
                    selection = R.id.shuffle_mode_off;
                } else {
                    selection = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeSelection =
                    shuffleModeMenu.findItem(selection);
                if (shuffleModeSelection != null) {
                    shuffleModeSelection.setChecked(true);
                }
            }
        }

        MenuItem repeatModeParent =
            menu.findItem(R.id.repeat_mode);
        if (repeatModeParent != null) {
            SubMenu repeatModeMenu =
                repeatModeParent.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode =
                    getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    {
                        selection = R.id.repeat_mode_off;
                        break;
                    }
                case ONE_TRACK:
                    {
                        selection = R.id.repeat_mode_single;
                        break;
                    }
                case ALL_TRACKS:
                    {
                        selection = R.id.repeat_mode_all;
                        break;
                    }
                default:
                    {
                        selection = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem repeatModeSelection =
                    repeatModeMenu.findItem(selection);
                if (repeatModeSelection != null) {
                    repeatModeSelection.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission and use the stored row. An empty
     * result array, as when the request is interrupted, counts as denied. The pending state is
     * cleared after every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            {
                if ((grantResults.length > 0)
                    && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingItemIndex,
                                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
        case 2:
            {
                if ((grantResults.length > 0)
                    && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingItemIndex,
                                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
        case 3:
            {
                if ((grantResults.length > 0)
                    && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingItemIndex,
                                        RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here: an EXPANDED status expands again, SAVED
        // reloads with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio516060_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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
        // Marks that the framework is retaining an instance across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state under the keys onCreate reads, including the
     * misspelt-looking "LastBad7Html", which both sides must keep identical. The scroll offset is
     * read live from the dialog's scroll view while it shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView =
                trackInfoView.findViewById(R.id.scrollview);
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

        outState.
            putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent and PLAYER_TYPE 0; bindPending blocks a second bind until
        // onStop.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent intent =
                new Intent("com.mivorio.dev821064.app954568.audio.action.START", null,
                           this, AudioService.class);
            intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE",
                            0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside, so the cache actions of the row menu reach it.
        if (!cacheBound) {
            // The bind result is stored directly, so a failed bind leaves cacheBound false and
            // onStop does not unbind.
            cacheBound = bindService(new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers register on the local broadcast manager, so only broadcasts sent
        // inside this app arrive.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED");
            filter.
                addAction("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.
                addAction("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED");
            filter.
                addAction("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                                                       filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                new
                IntentFilter("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls with whatever service is known; the connection callback refreshes
        // them again.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved when stopping unless the manager is already saving or expanding.
        if (playlistExpandable
            && !Audio516060_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when the bind is pending too, because bindService was already called and must be
        // matched.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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

        // Drops the cached views so the next start looks them up again.
        trackTitleView = null;

        seekBar = null;

        // Collapses any running refresh; onCreateOptionsMenu starts it again only if
        // progressStartPending is set again.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int panelColor, int iconColor) {
        // -1 leaves the control bar background unchanged; the icon color goes to applyThemeColors,
        // where -1 again means derive from the theme.
        if (panelColor != -1) {
            toolbarColor = panelColor;
            LinearLayout musicLayout =
                (LinearLayout)findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Mirrors service state in the controls, but only while the service plays this activity's
     * playlist; all broadcasts are ignored otherwise.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playerUiReady = isPlayingCurrentPlaylist();
            if (!playerUiReady) {
                return;
            }

            String action = intent.getAction();
            if ("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED".
                equals(action)) {
                String playbackState =
                    intent.getStringExtra("com.mivorio.dev821064.app954568.extra.STATE");
                intent.getIntExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {
                // Preparing shows the new title, the pause button and a zero position before any
                // playback progress arrives.
                case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                case Playing:
                    {
                        // The full refresh picks up the new duration and restarts the progress
                        // loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                case Paused:
                    {
                        updatePlayPauseButtons(false);
                        // Paused keeps the position on screen and flashes it.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                case Stopped:
                    {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped service clears a real title to "" but leaves the no_track text
                        // as it is.
                        if ((statusText != null)
                            && !statusText.
                            equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Every state change redraws the rows.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED".
                       equals(action)) {
                if (seekBar != null) {
                    int position =
                        intent.getIntExtra("com.mivorio.dev821064.app954568.extra.SEEK_POSITION",
                                           0);
                    seekBar.setProgress(position);
                    String timestamp =
                        TimeFormatter.format(position);
                    setCurrentTimeText(timestamp);
                }
            } else if ("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED".
                       equals(action)) {
                String title =
                    intent.getStringExtra("com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A new text that arrives after a stop, while a
                // title is still shown, is blanked so the stopped screen does not show a stale
                // title.
                if ((title == null) || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED".
                       equals(action)) {
            } else if ("com.mivorio.dev821064.app954568.broadcast.ERROR".equals(action)) {
                String message =
                    intent.
                    getStringExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) { }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET".
                equals(action)) {
            } else if ("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR".
                       equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the new playlist, reapply the
     * stored modes, sync it to the service and refresh the list. NOT_LOADED falls back to
     * expanding from resources, which ends in EXPANDED. Of the errors, only an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.broadcast.PLAYLIST_LOADED".
                equals(action)) {
                // Computed before the playlist field is replaced: the service takes the new list
                // only if it had none or held an equivalent of the old one.
                boolean playlistUpdated =
                    (audioService != null)
                    && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist =
                    Audio516060_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // The stored shuffle and repeat modes override whatever modes were loaded with
                    // the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back at once through the manager.
                    savePlaylist();

                    if (playlistUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackUi();
                    // Restarts the blink if the service is paused on the new playlist.
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                       equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                       equals(action)) {
                boolean playlistUpdated =
                    (audioService != null)
                    && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist =
                    Audio516060_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.broadcast.PLAYLIST_SAVED".
                       equals(action)) {
            } else if ("com.mivorio.dev821064.app954568.Audio516060.PlaylistManager.broadcast.ERROR".
                       equals(action)) {
                String statusStr =
                    intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                    case ERROR_LOADING: {
                            break;
                    }
                    case ERROR_SAVING: {
                            break;
                    }
                    case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist off the main thread and returns
     * whether anything changed. onPostExecute redraws the list only on change and when the task
     * was not cancelled.
     */
    final class CacheSyncTask
        extends AsyncTask<Object, Object, Object>
    {
        /**
         * Every read goes through this reference to the activity's playlist and services.
         */
        Audio516060 activity;

        @Override
        protected final Object doInBackground(Object... args) {
            boolean isCacheAvailable =
                (activity.playlist != null)
                && (activity.audioCacheService != null);

            boolean cacheChanged = false;

            if (isCacheAvailable) {
                // The auto-cache setting decides whether downloaded files are kept; the
                // fetch-queued setting decides whether queued items start downloading.
                boolean keepCached = CacheSettings.isAutoCacheEnabled();
                boolean autoQueue = CacheSettings.isFetchQueuedEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                        isCurrentPlaylist ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on each item, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem =
                                item.isSameTrack(currentItem);

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(url);
                                // A downloaded record is kept only while auto-cache is on and its
                                // file exists; otherwise its downloaded flag is cleared.
                                if (cacheItem.downloaded) {
                                    boolean keep = keepCached
                                        && activity.cacheFileExists(cacheItem.fileName);
                                    if (!keep) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    // A record in DOWNLOADED state without the flag gets the flag
                                    // back if the file exists and is kept; otherwise its state
                                    // resets to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean keep = keepCached
                                            && activity.cacheFileExists(cacheItem.fileName);
                                        if (keep) {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        } else {
                                            activity.audioCacheService.
                                                setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (autoQueue && (state == CacheItem.CacheState.QUEUED)) {
                                    boolean isCacheable = item.isCacheable();
                                    if (isCacheable && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING)
                                           || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.
                                            setStatus(url, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    boolean isStream = activity.audioService.isStreaming();
                                    if (isStream) {
                                        activity.audioCacheService.
                                            setStatus(url, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.audioCacheService.
                                            setStatus(url, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.
                                        setStatus(url, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the download flags are reconciled; no playback
                    // states are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean keep = keepCached
                                        && activity.cacheFileExists(cacheItem.fileName);
                                    if (!keep) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean keep = keepCached
                                            && activity.cacheFileExists(cacheItem.fileName);
                                        if (keep) {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        } else {
                                            activity.audioCacheService.
                                                setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean)result;
            // A cancelled task leaves the list untouched even if records changed before
            // cancellation.
            if (!isCancelled()) {
                if (cacheChanged) {
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
