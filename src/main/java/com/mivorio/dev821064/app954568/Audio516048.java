/*
 * Shows one playlist of audio tracks with transport controls, plays it through a bound
 * AudioService and caches tracks through a bound AudioCacheService. The playlist is either built
 * directly from resource arrays in onCreate or obtained from Audio516048_PlaylistManager. That
 * manager loads, expands and saves the list in the background, passes it through its static
 * last-playlist slot and reports back by local broadcasts to PlaylistManagerReceiver. onStart
 * binds both services and registers three receivers, and onStop saves the list, unbinds and
 * unregisters. syncUiWithService and AudioServiceReceiver update the controls from service state
 * only while the service plays this activity's playlist. Row context menus open a track info
 * dialog, set a track as ringtone, notification or alarm sound behind permission checks, share it,
 * or run cache actions, while shuffle and repeat modes live in a shared preferences file.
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

import com.mivorio.dev821064.app954568.AudioService.PlaybackState;
import com.mivorio.dev821064.app954568.CacheItem.CacheState;
import com.mivorio.dev821064.app954568.Playlist.AdvanceReason;
import com.mivorio.dev821064.app954568.Playlist.PlaylistExpander;
import com.mivorio.dev821064.app954568.Playlist.PlaylistSource;
import com.mivorio.dev821064.app954568.Playlist.RepeatMode;
import com.mivorio.dev821064.app954568.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener of the transport buttons and as the row click and row context menu
 * listener of PlaylistAdapter; refreshPlaylistView passes this activity to the adapter constructor
 * for all three roles.
 */
public class Audio516048 extends MivorioActivity implements 
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    
    private static boolean debugEnabled = true;
    
    /**
     * Primary swatch color received in onToolbarSwatchReady and used as the background of the
     * music controls bar; it stays 0 until a swatch other than opaque white arrives.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause, previous and next buttons and the title and time texts, and for
     * the shuffle and repeat icons when their mode is active; applyThemeColors assigns it in
     * onCreate and again from onToolbarSwatchReady.
     */
    private int accentColor = -536870913; // Must not be a valid color value
    /**
     * Tint for the shuffle and repeat icons in their inactive state; applyThemeColors blends the
     * toolbar theme color with accentColor for it, or copies accentColor when no toolbar theme
     * resolves.
     */
    private int secondaryColor = -536870913; // Must not be a valid color value
    
    /**
     * Kept in the instance state and compared with the no_track string; syncUiWithService and
     * AudioServiceReceiver use it to decide whether the service's now-playing text may replace
     * what is on screen.
     */
    private String statusText; // Last text shown as the track title
    
    /**
     * Player service instance taken from the binder in playerConnection; it stays null until the
     * first connection and is set back to null in onDestroy, so each use checks it first.
     */
    private AudioService audioService;
    /**
     * Cache service from cacheConnection; when it is null, the cache actions of the row menu send
     * DOWNLOAD or DELETE intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService for the cache service, then true once connected; it
     * keeps onStart from binding twice and tells onStop whether to unbind.
     */
    private boolean cacheConnected;
    /**
     * Each receiver is registered with localBroadcastManager in onStart and set back to null after
     * unregistering in onStop, so a non-null value means the receiver is currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart registers or onStop unregisters any receiver with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop, so no cache check keeps running once the
     * activity is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog for id 2; onPrepareDialog
     * fills it and onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Texts of the track info dialog, written by onTrackInfoLoaded and kept in the instance state
     * bundle so a recreated activity can show the dialog again without fetching; a null or empty
     * field hides its section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical offset of the track info scroll view; captured in onSaveInstanceState, reapplied by
     * a posted scrollTo in onPrepareDialog, and reset to 0 for each newly loaded track.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched behind progress dialog 3; set before showDialog(3),
     * cleared by onTrackInfoLoaded, by cancelling the dialog or in onDestroy, and saved as a
     * parcelable that onCreate treats as track info being shown.
     */
    AudioItem trackInfoItem;
    /**
     * Info task now running, of whichever kind onPrepareDialog chose for the track; cancelled when
     * the progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingLoadTask;
    /**
     * Asset descriptor handed to AssetInfoTask; the progress dialog's cancel handler closes it,
     * and onTrackInfoLoaded clears the reference.
     */
    AssetFileDescriptor pendingFd;
    /**
     * URL of the last live stream whose info fetch failed; isHtmlChanged compares against it, so
     * that same stream is shown with empty info instead of being fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be on screen: set by onTrackInfoLoaded, cleared
     * by the dialog's OK button or its cancel, and carried in the instance state.
     */
    boolean showingTrackInfo;
    
    /**
     * Result of Playlist.resourcesLoaded for the track type and file arrays; when true the list
     * comes through Audio516048_PlaylistManager, onStop saves it and onRestart reloads or expands
     * it, and when false onCreate builds it straight from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, onServiceConnected or refreshPlaylistView plays track 0 once both a service and a
     * playlist are present; onCreate sets it to false.
     */
    private boolean startPlaybackPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls when the activity
     * is being recreated for a configuration change, and reset to false in onPause.
     */
    private boolean configChanging;
    
    /**
     * Created in onCreate; the first fully visible row of layoutManager is saved as listIndex and
     * scrolled back to in refreshPlaylistView.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * List shown in the rows; onServiceConnected replaces it with the service's own copy when both
     * are the same list, and the playlist manager's loaded or expanded list replaces it as well.
     */
    private Playlist playlist;
    
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingCacheRequest;
    
    /**
     * Resource id of the app name, looked up once in onCreate while it is still -1; the share
     * actions use it for their fallback text.
     */
    int iconResId = -1;

    /**
     * Context menu group of a ringtone, notification or alarm request that waits for a permission
     * dialog or the write settings screen; -1 means none is waiting. It is set and reset together
     * with pendingPermissionTrack.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Row index of the track that the waiting sound request applies to; -1 means none.
     */
    private int pendingPermissionTrack = -1;
    
    // View references, cached to avoid repeated findViewById() calls
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setCurrentTimeText; titleBlinker toggles its visibility while playback
	 * is paused.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
    /**
     * Besides caching the lookup, null here works as a signal: onStop and playTrack reset it so
     * that syncUiWithService lets the service's now-playing text replace the title.
     */
    private TextView trackTitleView;
    /**
     * Exactly one of the play and pause buttons is visible at a time, as set by
     * updatePlayPauseVisibility.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    
	/**
	 * Read again from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on first use by showToast and then only given new text, so successive mode changes
	 * update this one toast.
	 */
	private Toast toast = null;
	
	/**
	 * bindRequested covers the gap between bindService and onServiceConnected so onStart does not
	 * bind twice; serviceBound is set once connected. onStop unbinds and resets both when either is
	 * set.
	 */
	private boolean serviceBound = false;
	/**
	 * playTrack also sets this when it binds the service itself.
	 */
	private boolean bindRequested = false;
	
	/**
	 * The allow flags decide both whether onPlaylistItemContextMenu adds an entry and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
    /**
     * The share entry of the row menu is added only when this is true.
     */
    private boolean allowShare = false;
	/**
	 * Decides whether onCreateOptionsMenu keeps the share action in the toolbar or removes it.
	 */
	private boolean showShareItem = false;
	
    /**
     * Visibility that the next blink tick applies to currentTimeView; it flips on every tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Makes the current time blink while paused: started on the Paused state and stopped by
     * stopTitleBlink, which also leaves the time visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // Until setCurrentTimeText has looked up the view, a tick changes nothing.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });
    /**
     * Refresh action of the options menu, or null while the menu is not created yet or refresh is
     * not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu then expands the action. Saved in the instance state.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh action; onCreate sets it for playlists that come
     * through the playlist manager.
     */
    private boolean refreshNeeded;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the main thread;
     * used to remove dialog 3 and to show loaded track info.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display when onCreate ran; -1 if no display was returned.
     */
    private int displayRotation = -1;	
    /**
     * Shared by all instances; isParentReachable asks it with the key material.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Row taps play the tapped row through playTrack; negative positions, such as RecyclerView's
     * -1 for no position, are ignored.
     */
    @Override
    public void onPlaylistItemClick(int position) {
        if (position < 0) return;
        
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each row menu entry uses its group id for the action and its item id for the row position,
     * so onContextItemSelected recovers both. Groups 1 to 3 also serve as permission request codes
     * in setSoundWithPermission and onRequestPermissionsResult.
     */
    private final static int RINGTONE_CONTEXT_MENU_GROUPID = 1;
    private final static int NOTIFICATION_SOUND_CONTEXT_MENU_GROUPID = 2;
    private final static int ALARM_SOUND_CONTEXT_MENU_GROUPID = 3;
    private final static int SHARE_CONTEXT_MENU_GROUPID = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_GROUPID = 6;
    
    /**
     * Request code of the system write settings screen opened by requestWriteSettingsAndSet;
     * onActivityResult resumes the pending sound request on it.
     */
    private final static int SET_SOUND_REQUEST = 50;
    
    //--- ContextMenuListener implementation ---
    
    @Override
    public void onPlaylistItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid row index; an invalid position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // A null item still gets the sound and share entries under a generic header, but no
            // track info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_CONTEXT_MENU_GROUPID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);                    
            }

            // hasCellularService also reports true when no TelephonyManager is available, so the
            // entry is offered then too.
            if (allowRingtone && hasCellularService()) {
                // Disallow setting ringtone on devices that don't have cellular service
                menu.add(RINGTONE_CONTEXT_MENU_GROUPID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(NOTIFICATION_SOUND_CONTEXT_MENU_GROUPID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(ALARM_SOUND_CONTEXT_MENU_GROUPID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(SHARE_CONTEXT_MENU_GROUPID, position, 0, R.string.audio_context_menu_share);
            }        
        }
    }

    /**
     * Cache action groups handled by onContextItemSelected; as with the other groups, the item id
     * carries the row position.
     */
    private final static int CACHE_ADD_CONTEXT_MENU_GROUPID = 11;
    private final static int CACHE_ADD_QUEUED_CONTEXT_MENU_GROUPID = 12;
    private final static int CACHE_CANCEL_CONTEXT_MENU_GROUPID = 13;
    private final static int CACHE_REPLAY_CONTEXT_MENU_GROUPID = 14;
    private final static int CACHE_STREAM_CONTEXT_MENU_GROUPID = 15;
    private final static int CACHE_PAUSE_CONTEXT_MENU_GROUPID = 16;
    private final static int CACHE_STOP_CONTEXT_MENU_GROUPID = 17;
    private final static int CACHE_RESTART_CONTEXT_MENU_GROUPID = 18;
    private final static int CACHE_DELETE_CONTEXT_MENU_GROUPID = 19;
    
    //--- View.OnClickListener implementation ---

    @Override
    public void onClick(View view) {
    	// A null view is ignored; every other view is dispatched by its id.
    	if (view == null) return;
    	
        switch (view.getId()) {
            // Play hands the current playlist to the service and starts it with the play action
            // and the current index, or index 0 when there is no playlist; without a bound service
            // the tap does nothing.
            case R.id.play:
                if (audioService != null) {
                	audioService.setPlaylist(playlist);
                	audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                	intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                	startService(intent);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                }                
                break;
            // Pause and stop reach the service only when it is bound; otherwise the tap has no
            // effect.
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);                    
                }                
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }               
                break;
            // When the service plays this playlist, the service moves to the previous track;
            // otherwise only the local current index moves and the rows are redrawn to show it,
            // and with no playlist a toast reports the error.
            case R.id.prev:
            	if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                	playlist.previous();
                    RecyclerView.Adapter a = playlistView.getAdapter();
                    if (a != null) a.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Same split as previous; a local move passes AdvanceReason.MANUAL.
            case R.id.next:
            	if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                	playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = playlistView.getAdapter();
                    if (a != null) a.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            	break;
                
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL; setShuffleMode saves the
            // new mode and shows the toast.
            case R.id.indicator_shuffle:
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    // Switch to shuffle mode
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Switch to sequential mode
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example a current
            // mode of ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
            case R.id.indicator_repeat:
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK: 
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }
	
    //--- overrides ---
    
    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio516048_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Audio";
    }
    
    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
    	return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Uses the audio_main layout, whose music_controls view stub onCreate inflates.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reachability of the parent is decided by the shared parentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Left empty, so the user leaving the activity triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    /**
     * True only with a bound service, a playlist, and the service's playlist being the same list
     * per isSameAs; the receivers and the UI updates use it to ignore playback of other lists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }
    
    /**
     * Before Android 6.0 the WRITE_SETTINGS permission is granted at install time, so only later
     * versions consult Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }
    
    /**
     * Only a phone type of PHONE_TYPE_NONE counts as no cellular service; a missing
     * TelephonyManager counts as having it.
     */
    private boolean hasCellularService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * When the menu item does not exist yet, only refreshSpinning is set, and onCreateOptionsMenu
     * calls this again once the item exists; otherwise the action view is expanded at once and the
     * flag is cleared.
     */
    private void updateRefreshAction() {
        refreshSpinning = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }
    
    /**
     * Clears refreshSpinning as well, so a later onCreateOptionsMenu does not expand the action
     * again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;        
    }
    
    /**
     * Builds the controls and the list, restores saved state, then chooses where the playlist
     * comes from: straight from resource arrays, a load request to the playlist manager, or a
     * manager job that is already running. Binding the services is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio516048_activity_title);
        
        // Add music controls if not already inflated (viewStub can only be inflated once)
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared on the inflated layout's root instead of assigning a new
            // one, so later lookups find the controls by that id.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            // A null inflation result hides the stub.
            if (inflated == null) viewStub.setVisibility(View.GONE);
        }
        
        // Buttons are looked up only if not cached yet; every control routes its clicks to
        // onClick.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);            
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        
        ImageButton m = (ImageButton) findViewById(R.id.prev);
        if (m != null) m.setOnClickListener(this);
        
        m = (ImageButton) findViewById(R.id.next);
        if (m != null) m.setOnClickListener(this);

        m = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (m != null) m.setOnClickListener(this);

        m = (ImageButton) findViewById(R.id.indicator_repeat);
        if (m != null) m.setOnClickListener(this);
        
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, so it need not remeasure itself
        // for them.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        
        if (iconResId == -1) iconResId = AppInfo.getAppNameResId(this);
        
        // Local flag that is also true when a track info fetch was in flight; it only selects the
        // maximum age passed to startPlaylistLoad below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            // Keys mirror those written in onSaveInstanceState.
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) showingTrackInfo = true; // Track info was being fetched when the activity went away
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last title is shown again before the service reconnects.
            if (statusText != null) setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        // The intent's autoplay extra is read only on a fresh start; after recreation the same
        // intent would otherwise start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        startPlaybackPending = false;
        
        // When the playlist manager is not already loading or expanding, the source is chosen now;
        // otherwise the running job's broadcast delivers the playlist later.
        if (!Audio516048_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio516048_track_types, R.array.Audio516048_track_files);
            // A manager-sourced list is loaded from its saved file, and the refresh action is
            // offered; with track info showing the age limit is 0 instead of one day.
            if (playlistExpandable) {
                refreshNeeded = true;
                startPlaylistLoad(showingTrackInfo ? 0L : 86400000L); // Accept a saved playlist up to one day old
            } else {
                // Otherwise the list is built directly from the four resource arrays, with shuffle
                // and repeat from the shared preferences and this class recorded as its owner, and
                // shown at once.
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.prefix = "Audio516048/playlist_954568_821064_516048";
                PlaylistExpander loaded = builder.fromResources(this, R.array.Audio516048_track_files, R.array.Audio516048_track_titles, R.array.Audio516048_track_descriptions, R.array.Audio516048_track_types);
                loaded.source = PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flags are computed here; after recreation they came
            // from the bundle. A running expansion starts the refresh spinner, deferred until the
            // menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio516048_track_types, R.array.Audio516048_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio516048_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        
        // Allow the volume controls to change the stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Loads the content ad into contentAdLayout.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Remembers the rotation of the default display at creation time.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
        
        // Apply the theme colors until the toolbar swatch is ready
        applyThemeColors(-1);
    }
    
    /**
     * Saves what onCreate reads back: the track info texts and dialog state, the refresh action
     * flags, the expandable flag and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The in-flight item is stored only while a fetch is pending; onCreate then treats track
        // info as showing.
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing and its view exists, and it
        // is kept in trackInfoScrollY too.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                outState.putInt("TrackInfoScrollY", trackInfoScrollY = view.getScrollY());
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The spinner request is saved under StartProgressWhenActionReady and read back into
        // refreshSpinning.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * State is restored in onCreate rather than here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {        
        super.onRestoreInstanceState(state);
    }
    
    /**
     * Marks that the activity is being recreated for a configuration change before handing back
     * the superclass's retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Only a manager-sourced list reacts to a restart: the ad is refreshed and the manager's
     * status picks the action. EXPANDED starts a new expansion, SAVED reloads the saved file with
     * the one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio516048_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }
    
    /**
     * Binds both services and registers the three receivers each time the activity becomes
     * visible; onStop undoes each step, and the null and flag checks keep repeated calls from
     * doing any step twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) { // Avoid binding twice
            bindRequested = true;
            // BIND_AUTO_CREATE creates the player service if needed; the result arrives in
            // playerConnection.onServiceConnected.
            Intent intent = new Intent("com.mivorio.dev821064.app954568.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside, so the cache actions of the row menu reach it.
        if (!cacheConnected) {
            // A failed bind leaves cacheConnected false, so the next onStart tries again.
            cacheConnected = bindService(new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for status messages from the audio service
        if (audioServiceReceiver == null) {
            // Adding CATEGORY_DEFAULT lets broadcasts that carry that category still match the
            // filter.
            IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.ERROR");            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        
        // Register for ringtone change results
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Register for playlist manager results
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.Audio516048.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio516048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio516048.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio516048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio516048.PlaylistManager.broadcast.ERROR");            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        
        // On a first start this runs before the service connects and shows the idle state;
        // onServiceConnected syncs again once the service is there.
        syncUiWithService();
    }
    
    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        savePlaybackPosition();
        
        configChanging = false;        
    }
    
	/**
	 * Writes to this activity's own preferences: listIndex is the first fully visible row, or 0
	 * when -1 comes back because none is fully visible, plus the player state name and current
	 * track. commit writes synchronously, and refreshPlaylistView reads listIndex back.
	 */
	private void savePlaybackPosition() {
        if (layoutManager != null) {
    		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (firstVisible == -1) firstVisible = 0;

    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    		if (prefs != null) {
    	    	SharedPreferences.Editor editor = prefs.edit();
    	    	if (editor != null) {
    	    		// Remember the list position and the player state
    	    		editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
    	    		
    	    		editor.commit();
    	    	}
    		}
        }
	}
    
    /**
     * Undoes onStart: saves a manager-sourced playlist, cancels the cache check, unbinds both
     * services, unregisters the receivers, stops blinking and drops cached view references.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        // No save is started while the manager is saving, or while it is expanding, since
        // expandPlaylist already asks it to save after expanding.
        if (playlistExpandable && !Audio516048_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            // Unbinds when connected and also when a bind is still in flight.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }         
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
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
        
        // Stopping the blink leaves the current time visible.
        stopTitleBlink();
        
        // Dropping trackTitleView lets syncUiWithService replace the title on the next start;
        // syncUiWithService also looks seekBar up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    
    /**
     * The playlist reaches the manager through the static setLastPlaylist before the SAVE intent
     * is sent, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516048.PlaylistManager.action.SAVE", null, this, Audio516048_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516048_playlist.json");
        Audio516048_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Cancels any running track info fetch before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        
        super.onDestroy();
    }

    /**
     * Row the launching intent asked to play, or -1; consumed by onServiceConnected or
     * refreshPlaylistView, whichever first finds both a service and a playlist.
     */
    private int autoPlayIndex = -1;
    
    /**
     * Links the activity to the player service; onServiceConnected reconciles the two playlists
     * and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the player service instance
        	audioService = (AudioService) ((ServiceBinder) service).reference.get();
            // The binder's reference may yield null, and every later use checks audioService
            // before touching the service.
            serviceBound = true;
            syncUiWithService();
            
            // Start blinking the time if the player is already paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                // A service already paused on this list starts the time blinking.
                if (titleBlinker != null) titleBlinker.start();
            }

            // An empty service playlist receives this one; the same list already in the service
            // replaces ours, so the rows show the service's current index, and the adapter is
            // pointed at it. A different non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist lastPlaylist = audioService.getPlaylist();
                if (lastPlaylist == null || lastPlaylist.size() == 0) {
                    // Share our playlist if service playlist is empty
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                } else if (playlist.isSameAs(lastPlaylist)) {
                    // Use the version in the service
                    playlist = lastPlaylist;
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(lastPlaylist);
                }                 
                
                // Pending autoplay runs here without the stopped or paused check of
                // refreshPlaylistView, then both requests are cleared; it needs both a playlist
                // and a service.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            
            // Icons follow the modes saved in shared preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	// Only serviceBound is cleared; audioService keeps the last instance.
        	serviceBound = false;
        }
    };
    
    /**
     * Links to the cache service; once connected it selects the shared cache file and then merges
     * this activity's own cache data file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the cache service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheConnected = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio516048_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // A disconnect also drops the pending cache request.
            cacheConnected = false;
            pendingCacheRequest = null;
        }
    };
    
    /**
     * Sets the local current index, then looks the track up through the adapter; without an
     * adapter or an item nothing plays. The service gets this playlist with resume position 0 and
     * continue playback off, and is started with the play action and the row index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        
        if (item != null && audioService != null) {
        	audioService.setPlaylist(playlist);
        	audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Allow the status text to update itself if needed
            trackTitleView = null;
            
            if (!serviceBound) { // Connect to service if not already connected; else sync immediately
                // bindRequested marks the bind as in flight so onStart does not bind again;
                // playerConnection syncs the UI once connected.
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);                        
            } else {
                syncUiWithService();
            }            
        }            
    }

    // Brings the cache state of the playlist's tracks in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Activity whose playlist and services the task reads from its background thread; it must
         * be set before execute.
         */
        Audio516048 owner;
        
        /**
         * Returns whether any cache entry changed, so onPostExecute redraws the rows. With the
         * player service bound it also corrects play states and starts queued downloads; without
         * it, it only checks that kept files still exist. Nothing is done without both a playlist
         * and a cache service.
         */
        @Override
        protected Boolean doInBackground(Void... input) {
            boolean someTracksChanged = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both settings are read once per run.
                boolean keepMediaFiles = CacheSettings.isAutoCacheEnabled();
                boolean autoDownloadQueuedTracks = CacheSettings.isFetchQueuedEnabled();

                if (owner.audioService != null) {
                    boolean playlistIsCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, isCurrentTrack is compared against
                    // AudioItem.empty() instead.
                    AudioItem currentItem = (playlistIsCurrent) ? owner.audioService.getCurrentItem() : AudioItem.empty();
	                int numTracks = owner.playlist.size();
	                for (int i = 0; i < numTracks; i++) {
	                    // Checked per track, so a cancel from onStop ends the loop at the next
	                    // track.
	                    if (isCancelled()) break;
	                    
	                    AudioItem item = owner.playlist.getItem(i);
	                    if (item != null) {
	                        String mediaUrl = item.url;
	                        boolean isCurrentTrack = item.isSameTrack(currentItem);
	                        if (owner.audioCacheService.isTracked(mediaUrl)) {
	                            CacheItem ci = owner.audioCacheService.getItem(mediaUrl);
	                            // A downloaded flag survives only if keeping files is enabled, the
	                            // entry names a file and that file exists under the cache path;
	                            // otherwise the flag is cleared.
	                            if (ci.downloaded) {
	                                boolean shouldKeep = keepMediaFiles && owner.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0
	                                        && new File(owner.audioCacheService.getCachePath(ci.fileName)).exists();

	                                if (!shouldKeep) {
	                                    owner.audioCacheService.setDownloaded(mediaUrl, false);
	                                    someTracksChanged = true;
	                                }
	                            } else if (ci.state == CacheState.DOWNLOADED) {
                                    // An entry in DOWNLOADED state without the flag either regains
                                    // the flag, when its file is kept, or drops to NONE; both
                                    // count as a change.
                                    boolean shouldKeep = keepMediaFiles && owner.audioCacheService != null && (ci.fileName != null && ci.fileName.length() > 0)
                                            && new File(owner.audioCacheService.getCachePath(ci.fileName)).exists();
	        		            	if (shouldKeep) {
		            		            owner.audioCacheService.setDownloaded(mediaUrl, true);	                                		            		
	        		            	} else {
	        		            		owner.audioCacheService.setStatus(mediaUrl, CacheState.NONE);
	        		            	}
	        		            	someTracksChanged = true;
	                            }
	                            
                                // Queued entries are downloaded only when fetching queued tracks
                                // is on and the track is cacheable and not a live stream. An entry
                                // PLAYING or STREAMING that is not the current track of this list
                                // becomes STOPPED.
                                CacheState state = ci.state;
                                if (!autoDownloadQueuedTracks && state == CacheState.QUEUED) {
                                } else if (autoDownloadQueuedTracks && state == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.url);
                                    }
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    // Only the current track may be playing or streaming
                                    if (!playlistIsCurrent || !isCurrentTrack) {
                                        owner.audioCacheService.setStatus(mediaUrl, CacheState.STOPPED);
                                        someTracksChanged = true;
                                    }
                                }
	                        }
	                        
	                        // The current track's cache state follows the audio service state
	                        if (playlistIsCurrent && isCurrentTrack) {
	                            // The current track's state mirrors the service: playing and
	                            // streaming gives STREAMING, playing without streaming gives
	                            // PLAYING, paused gives PAUSED, and any other state skips the
	                            // track unchanged. For example isPlaying true with isStreaming
	                            // false sets PLAYING.
	                            CacheState state = CacheState.PAUSED;
	                            if (owner.audioService.isPlaying()) {
    	                            if (owner.audioService.isStreaming()) {
    	                                state = CacheState.STREAMING;
    	                            } else {
    	                                state = CacheState.PLAYING;
    	                            }
	                            } else if (!owner.audioService.isPaused()) {
	                                continue;
	                            }
                                owner.audioCacheService.setStatus(mediaUrl, state);
	                            someTracksChanged = true;
	                        }
	                    }
	                }                	
                } else { // Service isn't active, so just check if kept files have been deleted
	                // Same downloaded-flag and DOWNLOADED-state checks as above, without touching
	                // play or queue states.
	                int numTracks = owner.playlist.size();
	                for (int i = 0; i < numTracks; i++) {
	                    if (isCancelled()) break;
	                    
	                    AudioItem item = owner.playlist.getItem(i);
	                    if (item != null) {
	                        String mediaUrl = item.url;
	                        if (owner.audioCacheService.isTracked(mediaUrl)) {
	                            CacheItem ci = owner.audioCacheService.getItem(mediaUrl);
	                            if (ci.downloaded) {
                                    boolean shouldKeep = keepMediaFiles && owner.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0
                                            && new File(owner.audioCacheService.getCachePath(ci.fileName)).exists();
	                            	if (!shouldKeep) {
			            				owner.audioCacheService.setDownloaded(mediaUrl, false);
			            				someTracksChanged = true;
	                            	}
	                            } else if (ci.state == CacheState.DOWNLOADED) {
                                    boolean shouldKeep = keepMediaFiles && owner.audioCacheService != null && (ci.fileName != null && ci.fileName.length() > 0)
                                            && new File(owner.audioCacheService.getCachePath(ci.fileName)).exists();
	        		            	if (shouldKeep) {
		            		            owner.audioCacheService.setDownloaded(mediaUrl, true);	                                		            		
	        		            	} else {
	        		            		owner.audioCacheService.setStatus(mediaUrl, CacheState.NONE);
	        		            	}
			            			someTracksChanged = true;
	                            }
	                        }
	                    }
	                }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return new Boolean(someTracksChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean someTracksChanged) {
            // Runs on the main thread; rows are redrawn only if the task was not cancelled,
            // something changed and the list view exists.
            if (!isCancelled() && someTracksChanged && owner.playlistView != null) {
                RecyclerView.Adapter a = owner.playlistView.getAdapter();
                if (a != null) a.notifyDataSetChanged();
            }
        }
    }    
        
    /**
     * Named preferences file shared with other activities, holding the shuffle and repeat modes;
     * getPreferences, which holds the list position, is private to this activity instead.
     */
    private SharedPreferences getPrefs() {
    	return getSharedPreferences("com.mivorio.dev821064.app954568.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Reads the saved shuffle mode name, SEQUENTIAL when none is saved; for example a stored
     * SHUFFLE gives ShuffleMode.SHUFFLE, and valueOf throws for a name that is no ShuffleMode. The
     * playlist and service fallbacks apply only when no preferences object comes back.
     */
    private ShuffleMode getShuffleMode() {
    	SharedPreferences prefs = getPrefs();
    	ShuffleMode shuffleMode = (prefs != null) ? ShuffleMode.valueOf(
			    prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    	
    	if (shuffleMode == null) {
    		if (playlist != null) {
    			return playlist.shuffleMode;
    		}
    		if (audioService != null) {
    			return audioService.getShuffleMode();
    		}
    		shuffleMode = ShuffleMode.SEQUENTIAL;
    	}
    	    	
    	return shuffleMode;
    }
    
    /**
     * Same lookup for the repeat mode under REPEAT_MODE, defaulting to OFF.
     */
    private RepeatMode getRepeatMode() {
    	SharedPreferences prefs = getPrefs();
    	RepeatMode repeatMode = (prefs != null) ? RepeatMode.valueOf(
			    prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    	
    	if (repeatMode == null) {
    		if (playlist != null) {
    			return playlist.repeatMode;
    		}
    		if (audioService != null) {
    			return audioService.getRepeatMode();
    		}
    		repeatMode = RepeatMode.OFF;
    	}
    	    	
    	return repeatMode;
    }
    
    /**
     * Asks the playlist manager to load the saved playlist file with maxAgeMillis as its age
     * limit; the answer reaches PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter starts an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev821064.app954568.Audio516048.PlaylistManager.action.LOAD", null, this, Audio516048_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516048_playlist.json");
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    private void expandPlaylist() {
        // Start expanding the playlist; the result is picked up in the broadcast receiver
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516048.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio516048_PlaylistManager.class);
	    // The manager receives a built playlist carrying the prefix, source, modes and owner
	    // through setLastPlaylist; the intent adds the four resource array ids, the file name and
	    // a request to save after expanding.
	    PlaylistExpander expander = new PlaylistExpander(this);
	    expander.prefix = "Audio516048/playlist_954568_821064_516048";
	    expander.source = PlaylistSource.AUTOMATIC;
	    expander.shuffleMode = getShuffleMode();
	    expander.repeatMode = getRepeatMode();
	    expander.ownerClassName = getClass().getName();
 	    Audio516048_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516048_track_files);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516048_track_titles);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516048_track_descriptions);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516048_track_types);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516048_playlist.json");
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the refresh spinner; the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
        // hides it again.
        updateRefreshAction();
    }
    
    // Connects the playlist to the list view, scrolls to the saved position, then starts playback if needed
    private void refreshPlaylistView() {
        // Does nothing before onCreate has found the list view.
        if (playlistView == null) return;
    	
        // The adapter is created once, with this activity as its click and context menu listeners
        // and the row layout; later calls only swap its playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio516048));
        } else {
            PlaylistAdapter a = (PlaylistAdapter) playlistView.getAdapter();
            if (a != null) a.setPlaylist(playlist);
        }

        // Restores the scroll position saved by savePlaybackPosition.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending playback runs only when the service is stopped, or paused on a different list;
        // autoPlayIndex is cleared either way. Without a bound service or a playlist, both
        // requests stay pending.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
    			// For example, with the service paused on this same list a request for row 4 does
    			// not play, and the paused track stays in place.
    			if (audioService.isStopped()
    					|| (audioService.isPaused() && !isSameList)
    					) {
		            playTrack(autoPlayIndex);
    			}
	            autoPlayIndex = -1;
            } else if (startPlaybackPending) {
                // Track 0 plays under the same condition; either branch then clears
                // startPlaybackPending.
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
    			if (audioService.isStopped()
    					|| (audioService.isPaused() && !isSameList)
    					) {
		            playTrack(0);
    			}
            } else {
            	return; // Leave start playback pending unchanged
            }
            startPlaybackPending = false;
        }
    }
    
    // Sets the new playlist on the service, keeping the current track where the service already plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list; a service that has no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the lists are compared.
                Playlist.refreshState();
                // When the service list isEqualTo the activity's playlist field, the current index
                // is left as it is. Otherwise the service must hold the same list per isSameAs, or
                // the method returns without handing over the new list or its player state.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise the item is searched in the new list, first as an item and
                    // then by URL, with -1 for not found. For example a current item moved from
                    // row 3 to row 5 yields 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // Only a valid index is applied, so a track missing from the new list leaves
                    // its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Preserve playback state in any case
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Hands the new list to the service with resume position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }
    
    // Receives status changes from the audio player service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this activity's list, so
            // playback of another list does not change this screen.
            if (!isPlayingThisPlaylist()) return;
            
            if ("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name for valueOf.
                String stateString = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.STATE");
                intent.getIntExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0); 
                        
                switch (PlaybackState.valueOf(stateString)) {
                    // Preparing shows the service's text, the pause button, a steady time and a
                    // progress of 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing does a full sync, which also sets the seek bar range and starts the
                    // progress updater.
                    case Playing: 
                        syncUiWithService();
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and makes the current time blink.
                    case Paused: 
                        updatePlayPauseVisibility(false);
                        if (titleBlinker != null) titleBlinker.start();
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar); 
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopTitleBlink();
                        // The title is blanked unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) { 
                            setTrackTitle("");
                        }
                        break;                    
                    default:
                        break;
                }
                
                // Rows are redrawn after every state change so the playing row's display follows.
                RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
                if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar and time to the reported position; nothing happens before the
                // seek bar has been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev821064.app954568.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }                
            } else if ("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. With the service stopped, a title other than
                // no_track is blanked instead of showing the new text; for example stopped with
                // statusText Song A gives an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev821064.app954568.broadcast.ERROR".equals(action)) { 
                // An error message replaces the track title.
                String errorText = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");
                if (errorText != null) setTrackTitle(errorText);
            }
        }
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

    /**
     * Applies the playlist manager's results: a loaded or expanded list becomes the shown list, a
     * missing saved file starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev821064.app954568.Audio516048.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Computed before the playlist is replaced: true when the service has no list or
            	// plays the old one, in which case the new list is handed over below.
            	boolean restart = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
            	// Modes saved in preferences override those stored with the loaded list.
            	RepeatMode repeatMode = getRepeatMode();
            	ShuffleMode shuffleMode = getShuffleMode();
            	// The manager passes the loaded list through its static getLastPlaylist; null
            	// leaves the current list in place.
            	Playlist newPlaylist = Audio516048_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: sync the service, show the list, which may run pending playback, then
                    // update the icons.
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    // Refresh the saved playlist file
                    savePlaylist();

                    // A restart hands the list over again with resume position 0, even where
                    // syncServicePlaylist returned early.
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    
                    // Brings the controls in line with the service and resumes blinking if it is
                    // paused on this list.
                    syncUiWithService();
                    
                    // Start blinking the time if the player is already paused
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (titleBlinker != null) titleBlinker.start();
                    }
                }
            } else if ("com.mivorio.dev821064.app954568.Audio516048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is expanded from the resources.
                expandPlaylist();                
            } else if ("com.mivorio.dev821064.app954568.Audio516048.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded list, except no save is requested here, because the
                // expand request already asked the manager to save.
                boolean restart = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
            	RepeatMode repeatMode = getRepeatMode(); 
            	ShuffleMode shuffleMode = getShuffleMode(); 
            	Playlist newPlaylist = Audio516048_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();                    
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when no expanded list was delivered.
                hideRefreshAction();
            } else if ("com.mivorio.dev821064.app954568.Audio516048.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev821064.app954568.Audio516048.PlaylistManager.broadcast.ERROR".equals(action)) { 
                // STATUS holds a PlaylistStatus name; only ERROR_EXPANDING gets a reaction, which
                // stops the spinner.
                String status = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch(PlaylistStatus.valueOf(status)) {
        				case ERROR_EXPANDING:
                	        hideRefreshAction();
                	        break;                        
                        case ERROR_SAVING:
        				case ERROR_LOADING:
        				default:
        			    	break;
                    }                    
                }
            }
        }
    }
    
    // Receives status changes from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the seek bar and time once per second; it posts itself again only while the service
     * is playing, so pausing or stopping ends the loop. syncUiWithService starts it.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                     // Stops rescheduling itself when music is not playing
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * The playing flag counts only when the service plays this list; for example another list
     * playing still shows the play button here.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        isPlaying &= isPlayingThisPlaylist();

    	if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    	if (playButton != null) {
    		playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    	}
    	if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    	if (pauseButton != null) {
    		pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    	}
    }    

    /**
     * Leaves the time visible after stopping, since the blink may end on a hidden phase; nothing
     * happens before the time view has been found.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }        
    }
    
    /**
     * Pushes service state into the controls, looking the seek bar up afresh on each call and
     * returning if it is absent. When this list is playing, the bar is enabled, and if the service
     * is prepared its range, position, duration and title are set and the updater starts;
     * otherwise the controls are reset to idle with the no_track title.
     */
    private void syncUiWithService() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);    	
    	if (seekBar == null) return;
    	
        if (audioService != null && isPlayingThisPlaylist()) {
        	seekBar.setEnabled(true);
        	if (audioService.isPrepared()) {
        		seekBar.setMax(audioService.getDuration());
        		
        		// Update track title only if we changed it ourselves
        		if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) { 
        		    setTrackTitle(audioService.getNowPlayingText());
        		}
                
	            int position = audioService.getPosition();
	            if (position != -1) {
	                seekBar.setProgress(position);
	                setCurrentTimeText(TimeFormatter.format(position));
	            } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");                    
	            }                
	            // A duration of -1 shows 0:00.
	            int duration = audioService.getDuration();
	            setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
	            
	            if (audioService.isPlaying()) {
	                seekBar.postDelayed(progressUpdater, 1000);
	            }
	        } else {
	        	seekBar.setProgress(0);
	        }
	                    
	        // Drags by the user seek the service only while it plays this list, and update the
	        // time text at once either way.
	        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	            @Override
	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                if (fromUser && audioService != null) {
	                    if (isPlayingThisPlaylist()) {
	                        audioService.seekTo(progress);
	                    }
	                    setCurrentTimeText(TimeFormatter.format(progress));
	                }
	            }
	
	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar) {
	            }
	
	            @Override
	            public void onStopTrackingTouch(SeekBar seekBar) {
	            }
	        });
	            
	        updatePlayPauseVisibility(audioService.isPlaying());
        } else {         
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
            if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
        }        
    }
    
    /**
     * Applies the mode to the local list, shuffling it when turning shuffle on, and to the
     * service's list, then saves the mode with commit so other activities can read it. Menu items
     * pass a null message, so only the toggle button shows a toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Shuffle service playlist only if it has different tracks
            if (shuffleMode == ShuffleMode.SHUFFLE 
            		&& ((playlist != null) ? !servicePlaylist.sharesOrderWith(playlist) : true)) {
                // Without a local playlist the service list is shuffled in any case.
                servicePlaylist.shuffle();
            }
        }
        
        updateShuffleIcon(shuffleMode);

        // Save last shuffle mode in shared preferences so other activities can access it
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString("PLAYLIST_MODE", shuffleMode.name());
	    		editor.commit();
	    	}
        }

        if (toastMessage != null && toastMessage.length() > 0) {
	        showToast(toastMessage);            	
        }    	
    }
    
    /**
     * SHUFFLE keeps the current drawable and tints it with accentColor; every other mode resets
     * the shuffle drawable and tints it with secondaryColor.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;                               
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;                               
                default: shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }        
        }
    }

    /**
     * Sets the mode on the service and on the local list, updates the icon and saves the mode name
     * under REPEAT_MODE; the track order is not touched.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        
        updateRepeatIcon(repeatMode);

        // Save last repeat mode in shared preferences so other activities can access it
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
     * ONE_TRACK shows the repeat-one drawable in accentColor, ALL_TRACKS the plain repeat drawable
     * in accentColor, and OFF the plain drawable in secondaryColor.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF: repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;                               
                case ONE_TRACK: repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS: repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;                                              
                default: repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }        
        }
    }

    /**
     * Ignores null or empty text; the toast is created on first use and afterwards only gets new
     * text.
     */
    private void showToast(String text) {
    	if (text == null || text.length() == 0) return;
    	
    	if (toast == null) {
    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); // Reused to avoid repeated allocations
        }
    	if (toast != null) {
	        toast.setText(text);
	        toast.show();
    	}
    }

    /**
     * Managed dialogs: 2 shows the track info and 3 is the spinner while it loads. Each is created
     * once per id and showDialog runs onPrepareDialog every time, while removeDialog(3) discards
     * dialog 3 so the next request builds and prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // Track info
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            	return new android.support.v7.app.AlertDialog.Builder(this)
            	.setTitle(R.string.audio_context_menu_track_info)
            	.setView(trackInfoView)
            	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int button) {
						// Both OK and cancel clear showingTrackInfo, so a recreated activity does
						// not treat the dialog as open.
						showingTrackInfo = false;
					}})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						showingTrackInfo = false;
					}})					
				.create();
            case 3: // Progress dialog
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch, closes the asset descriptor if one was
                // opened, forgets the item and discards the dialog; nothing happens while no task
                // is pending.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						if (pendingLoadTask != null) {
				            pendingLoadTask.cancel(true);
				            if (pendingFd != null) {
				                try {
				                    pendingFd.close();
				                } catch (IOException e) {
				                    // already closed
				                }
				                pendingFd = null;
				            }
				            pendingLoadTask = null;
				            trackInfoItem = null;
				            removeDialog(3);
						}
					}});
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * For dialog 2 it fills the views from the track info fields; for dialog 3 it starts the fetch
     * that later fills them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
            case 2: // Track info
            	// Nothing is filled unless the dialog is meant to be shown and its view exists.
            	if (!showingTrackInfo || trackInfoView == null) return;
            	
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty title falls back to track_has_no_title.
                if (textView != null) textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                View headerView = trackInfoView.findViewById(R.id.artist_heading); 
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // A section's heading, divider line and text are shown together when its value is
                // non-empty and hidden together otherwise; the same pattern repeats for album,
                // year, stream status and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }                
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);                    
                    }
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);                    
                        // The saved scroll offset is applied from a posted runnable, so it runs
                        // after this prepare call returns and the text is in place.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() { 
                                @Override
                                public void run() { 
                                    scrollView.scrollTo(0, trackInfoScrollY); 
                                } 
                            });
                        }
                    }
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                break;
            case 3: // Progress dialog
            	// Starts the fetch for the item that onContextItemSelected set.
            	final AudioItem item = trackInfoItem;
            	// Without an item, the dialog is removed from a posted runnable, after this
            	// prepare call returns.
            	if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }});
                	}
            		break;
            	}
            	
            	// A live stream is fetched only if its URL did not fail last time; a failure
            	// records the URL and shows empty info, and a repeated failed URL shows empty info
            	// at once.
            	if (item.type.isLiveStream()) {
            	    if (isHtmlChanged(item.url)) {
                        trackInfoItem = item;
                        TrackInfoFetchTask task = new TrackInfoFetchTask(
		                        new TrackInfoTask.Listener() {
		                            @Override
                    				public void onTrackInfoReady(TrackInfo2 info) {
			                            onTrackInfoLoaded(item, info);
                    				}

		                            @Override
                    				public void onTrackInfoFailed() {
			                            lastBadHtml = item.url;
			                            onTrackInfoLoaded(item, TrackInfo2.empty());
                    				}});
                        pendingLoadTask = task;
                        task.execute(item.url);
            	    } else {
                        onTrackInfoLoaded(item, TrackInfo2.empty());
            	    }
            	} else { // Not a live stream
            		// Other tracks are read from the app's assets when isAsset holds and from
            		// their URL otherwise; both paths report through the same listener.
            		trackInfoItem = item;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(TrackInfo2 info) {
                            onTrackInfoLoaded(item, info);
                        }

                        @Override
                        public void onTrackInfoFailed() {
                            onTrackInfoLoaded(item, TrackInfo2.empty());
                        }
                        };
        			if (item.isAsset()) {
    		            AssetInfoTask assetTask = new AssetInfoTask(listener);
    		            pendingLoadTask = assetTask;
            			try {
                            // For example an audioFolder of music and a url of a.mp3 open
                            // music/a.mp3; a null or empty folder leaves the url as it is.
                            String url = item.url;
                            String folderName = playlist != null ? playlist.audioFolder : null;
                            if (folderName != null && !"".equals(folderName)) { // Add folder name to create proper asset file name
                                url = folderName + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            pendingFd = afd;
    		            	assetTask.execute(afd);
    		            } catch (IOException e) {
    	            		// A missing asset clears the fetch state and posts empty info, so the
    	            		// user still sees the title and description.
    	            		e.printStackTrace();
    			            pendingLoadTask = null;
            	            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onTrackInfoLoaded(item, TrackInfo2.empty());
                                    }});
                            }                    		    	
    		            }
        			} else {
       			        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingLoadTask = streamTask;
       			        streamTask.execute(item.url);
                    }                    
            	}
            	break;
    	}
    }

    /**
     * Clears the fetch state at once, then on the main thread removes the spinner, builds the
     * texts and shows dialog 2. Null or empty info gives just the item title and no stream status;
     * otherwise a non-empty song title follows two line separators, as in Radio X, a blank line,
     * Tune, and the status block lists online state, listeners, peak, maximum and bitrate on five
     * lines.
     */
    private void onTrackInfoLoaded(final AudioItem item, final TrackInfo2 info) {
		pendingLoadTask = null;
		pendingFd = null;
		trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0) 
                                    ? item.title + newline + newline + info.getSongTitle() 
                                            : item.title;
                        trackInfoShoutcast = 
                                getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline +
                                getString(R.string.metadata_bitrate, info.bitrate)
                                ;                                
                    }
                    // Artist, album and year are left empty, so their sections are hidden; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isHtmlChanged(item.url);
                }});
    	}
    }

    /**
     * True for a non-null URL that differs from the last failed one; for example after a failure
     * on url u, isHtmlChanged(u) is false and that stream is not fetched again.
     */
    private boolean isHtmlChanged(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The group id chooses the action and the item id is the row position; an id of -1 and unknown
     * groups go to the superclass, and handled items return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) return super.onContextItemSelected(item);
        
        Intent apkIntent = null;
        switch (item.getGroupId()) {
            // Track info sets the item and opens spinner dialog 3; onPrepareDialog then starts the
            // fetch.
            case TRACK_INFO_CONTEXT_MENU_GROUPID:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null) {
                        ai.type.isLiveStream();
                        trackInfoItem = ai;
                        showDialog(3);
                    }
                }
                break;
            // Setting a sound needs write settings access first: with it, the storage permission
            // step follows at once; without it, the user is asked to grant it.
            case RINGTONE_CONTEXT_MENU_GROUPID:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_CONTEXT_MENU_GROUPID, itemId);
                    } else {
                        requestWriteSettingsAndSet(RINGTONE_CONTEXT_MENU_GROUPID, itemId);
                    }
                }
                break;
            case NOTIFICATION_SOUND_CONTEXT_MENU_GROUPID:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(NOTIFICATION_SOUND_CONTEXT_MENU_GROUPID, itemId);
                    } else {
                        requestWriteSettingsAndSet(NOTIFICATION_SOUND_CONTEXT_MENU_GROUPID, itemId);
                    }
                }
                break;
            case ALARM_SOUND_CONTEXT_MENU_GROUPID:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ALARM_SOUND_CONTEXT_MENU_GROUPID, itemId);
                    } else {
                        requestWriteSettingsAndSet(ALARM_SOUND_CONTEXT_MENU_GROUPID, itemId);
                    }
                }
                break;                
            // Sharing sends plain text built from the row's tags, falling back to listening_to
            // with the app name when the built text is empty.
            case SHARE_CONTEXT_MENU_GROUPID:
                if (allowShare) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                 text = getString(R.string.listening_to, AppInfo.getAppName(this, iconResId));
                            }

                            apkIntent = new Intent(Intent.ACTION_SEND);
                            apkIntent.setType("text/plain");
                            apkIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();                
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();                
                    }
                    if (apkIntent != null) {
                        startActivity(apkIntent);
                    }
                }
                break;
            // Caches a cacheable track that is not a live stream and plays it when done. The
            // completion PendingIntent starts AudioService with the play action, the row index,
            // the playlist id, the manager prefix and title, and a nested PendingIntent that
            // reloads the playlist file.
            case CACHE_ADD_CONTEXT_MENU_GROUPID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Request codes come from IdGenerator.next, so each PendingIntent gets its
                        // own code and the system does not match it to an earlier one built from
                        // an equal intent.
                        int notificationId = IdGenerator.next();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        Intent startAudioIntent = 
                            new Intent("com.mivorio.dev821064.app954568.audio.action.PLAY", null, this, AudioService.class);
                        startAudioIntent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", itemId);
                        startAudioIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            startAudioIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_ID", p.id);
                        }
                        startAudioIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX", Audio516048_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            startAudioIntent.putExtra("com.mivorio.dev821064.app954568.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio516048_PlaylistManager.createLoadIntent(
                                this, "Audio516048_playlist.json");
                        startAudioIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT", 
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent onCacheComplete = PendingIntent.getService(this, notificationId, startAudioIntent, 0);
                        if (onCacheComplete != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same completion intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, onCacheComplete);
                            } else {
                                Intent i = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, 
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
                                i.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT", onCacheComplete);
                                startService(i);                                
                            }
                        } else {
                            // Without a completion intent nothing is downloaded and a toast
                            // reports it.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Queues a download without autoplay, directly or through a DOWNLOAD intent with
            // AUTOPLAY false.
            case CACHE_ADD_QUEUED_CONTEXT_MENU_GROUPID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        } else {
                            Intent i = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, 
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
                            i.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);
                            startService(i);                                
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case CACHE_CANCEL_CONTEXT_MENU_GROUPID:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Replay and stream both play the row.
            case CACHE_REPLAY_CONTEXT_MENU_GROUPID:
            case CACHE_STREAM_CONTEXT_MENU_GROUPID:
                playTrack(itemId);
                
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the service's current track on this same
            // list.
            case CACHE_PAUSE_CONTEXT_MENU_GROUPID: 
                if (audioService != null && playlist != null) {
                    boolean isSelectedTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId); 
                    if (isSelectedTrack) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);                    
                    }
                }                
                break;
            case CACHE_STOP_CONTEXT_MENU_GROUPID:
                if (audioService != null && playlist != null) {
                    boolean isSelectedTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isSelectedTrack) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);                    
                    }
                }                
                break;
            // Restart seeks the service to 0 when the row is its current track, and with the cache
            // service bound resets the row's cache progress under getItemKey; the rows are redrawn
            // if either happened.
            case CACHE_RESTART_CONTEXT_MENU_GROUPID: {
                boolean requiresRefresh = false;
                if (audioService != null && playlist != null) {
                    boolean isSelectedTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isSelectedTrack) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        requiresRefresh = true;
                    }
                    
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
                        requiresRefresh = true;
                    }
                }
                if (requiresRefresh) {
                    RecyclerView.Adapter a = playlistView.getAdapter();
                    if (a != null) a.notifyDataSetChanged();
                }
                break;
            }
            // Delete goes through the bound cache service or a DELETE intent.
            case CACHE_DELETE_CONTEXT_MENU_GROUPID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                        } else {
                            Intent i = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DELETE", null, 
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
                            startService(i);                                
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        
        return true;
    }

    /**
     * Builds the share text inside the listening_to string. Title "Song" with artist "A", album
     * "B" and year "1999" gives "Song (A, B, 1999)". With only a year it gives "Song (1999)", and
     * with none of the three just "Song". A URL is appended after a space. With no title only the
     * URL is used, and with neither the result is an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) { // Prevent adding parentheses when there is no title
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = title + " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }                        
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                } else {
                    trackTitle = title;
                }
                // A URL is appended only when hasWebUrl holds.
                if (item.hasWebUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.url;
                }
            } else { // No title, so use URL
                // Without a title the URL is used whether or not it is a web URL.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    trackTitle = item.url;
                }
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }
    
    // requestType is the context menu group of the chosen sound type; it doubles as the permission request code
    private void setSoundWithPermission(int requestType, int trackIndex) {
        // Stores the request first, so the permission callbacks know which sound and track to set.
        pendingPermissionRequest = requestType;
        pendingPermissionTrack = trackIndex;
        // Without storage write permission, either a rationale dialog asks first, with OK
        // requesting the permission, or the permission is requested at once, and
        // onRequestPermissionsResult finishes the job. With permission the sound is set now and
        // the request is cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),  
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio516048.this, 
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });        
                return;
            }
            ActivityCompat.requestPermissions(this, 
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            return;
        }
        switch (requestType) {
            case RINGTONE_CONTEXT_MENU_GROUPID:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            	break;
            case NOTIFICATION_SOUND_CONTEXT_MENU_GROUPID:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            	break;
            case ALARM_SOUND_CONTEXT_MENU_GROUPID:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            	break;
            default:
            	break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }
    
    /**
     * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream and, for a ringtone, that there is cellular service, each
     * failure showing a toast. Then SetRingtoneService receives the item, the playlist's audio
     * folder and the sound type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }
    
    /**
     * Maps the three RingtoneManager types used here to their display names; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }
    
    /**
     * After the write settings screen the grant is judged by canWriteSettings rather than by
     * resultCode; if allowed and a request is pending, the storage permission step resumes,
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case SET_SOUND_REQUEST:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        setSoundWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }        
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1 to 3 are the sound groups; a cancelled request comes with empty arrays and
     * sets nothing. The pending request is cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_CONTEXT_MENU_GROUPID:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_CONTEXT_MENU_GROUPID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_CONTEXT_MENU_GROUPID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear the pending permission request
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Stores the request, then asks the user; OK opens the system screen for granting write
     * settings to this package, answered in onActivityResult, while cancel or any other button
     * drops the request.
     */
    private void requestWriteSettingsAndSet(final int requestType, final int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingPermissionTrack = trackIndex;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),  
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                	    intent.setData(Uri.parse("package:com.mivorio.dev821064.app954568"));
                        startActivityForResult(intent, SET_SOUND_REQUEST);
                        break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
	                    pendingPermissionRequest = -1;
	                    pendingPermissionTrack = -1;
                    }
                });        
    }
    
    /**
     * Time views are looked up on first use and cached.
     */
    private void setCurrentTimeText(String text) {
    	if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
    	if (currentTimeView != null) currentTimeView.setText(text);
    }
    
    private void setTotalTimeText(String text) {
    	if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
    	if (totalTimeView != null) totalTimeView.setText(text);
    }
    
    /**
     * statusText is updated even when the title view cannot be found.
     */
    private void setTrackTitle(String title)  {
        // Remember title so we don't overwrite it
        statusText = title;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
        	trackTitleView.setText(title);
        }        
    }

    /**
     * Each time the menu opens, the radio items are checked to match the saved modes; for example
     * a saved ONE_TRACK checks repeat_mode_single, and any shuffle mode other than SEQUENTIAL
     * checks shuffle_mode_on.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem m = menu.findItem(R.id.shuffle_mode);
        if (m != null) {
            SubMenu shuffleItems = m.getSubMenu();
            if (shuffleItems != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                m = shuffleItems.findItem(shuffleMode == ShuffleMode.SEQUENTIAL
                		? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (m != null) m.setChecked(true);
            }
        }
        
        m = menu.findItem(R.id.repeat_mode);
        if (m != null) {
            SubMenu repeatItems = m.getSubMenu();
            if (repeatItems != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                }
                m = repeatItems.findItem(id);
                if (m != null) m.setChecked(true);
            }
        }
        
    	return super.onPrepareOptionsMenu(menu);
	}
    
    /**
     * Removes share unless showShareItem is set and refresh unless refreshNeeded is set; a spinner
     * requested earlier is applied now that the refresh item exists.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    MenuItem menuItem; 
	    if (showShareItem) {
    	    menuItem = menu.findItem(R.id.share);
    	    if (menuItem != null) {
		        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    if (menuItem != null) {
	                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                menuItem.setIcon(R.drawable.ic_share_black_24dp);
			    }
    	    }
	    } else {
	        menu.removeItem(R.id.share);
	    }
	    if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
	        if (refreshSpinning) updateRefreshAction();
	    } else {
	        refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
	    }
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Loads the content ad again when a delayed ad load is signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean dispatchChange = false;

        // dispatchChange marks the item as handled. Items that leave it false also go to the
        // superclass.
        switch (itemId) {
            // This item always reports that there is no current track.
            case R.id.goto_current_track: 
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	dispatchChange = true;
            	break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                dispatchChange = true;
            	break;
            case R.id.shuffle_mode_on:
            	setShuffleMode(ShuffleMode.SHUFFLE, null);
            	dispatchChange = true;
            	break;
            case R.id.shuffle_mode_off:
            	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            	dispatchChange = true;
            	break;
            // Repeat items are handled only with a playlist; otherwise they go on to the
            // superclass.
            case R.id.repeat_mode_off:
            	if (playlist != null) {
            		setRepeatMode(RepeatMode.OFF, null);
            		dispatchChange = true;
            	}
            	break;
            case R.id.repeat_mode_single: 
            	if (playlist != null) {
            		setRepeatMode(RepeatMode.ONE_TRACK, null);
            		dispatchChange = true;
            	}
            	break;
            case R.id.repeat_mode_all:    
            	if (playlist != null) {
            		setRepeatMode(RepeatMode.ALL_TRACKS, null);
            		dispatchChange = true;
            	}
            	break;
            // Saves the list position before expanding, so refreshPlaylistView scrolls back to it.
            case R.id.refresh:
                savePlaybackPosition();
            	expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
                
            	dispatchChange = true;
            	break;
            case R.id.share:
                // Share prefers the prepared service's now-playing text wrapped in listening_to
                // plus the current item's web URL; otherwise it builds text from the playlist's
                // current item, and if still empty uses listening_to with the app name.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // A missing title or one reading no_track leaves the text empty, so only the
                    // URL or the fallback is used.
                    if (title == null || title.length() == 0 || title.equals(getString(R.string.no_track))) {
                        
                    } else {
                        text = getString(R.string.listening_to, title);                            
                    }  
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasWebUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                     text = getString(R.string.listening_to, AppInfo.getAppName(this, iconResId));
                }

                Intent apkIntent = new Intent(Intent.ACTION_SEND);
                apkIntent.setType("text/plain");
                apkIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(apkIntent);
                dispatchChange = true;
            	break;
        }
        
        if (!dispatchChange) {        
        	if (!super.onOptionsItemSelected(item)) {
        		return false;
        	}
        }
        return true;
    }

    /**
     * Both buttons get the same click listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();        
    }
	
	/**
	 * The int -1 equals 0xFFFFFFFF, so onCreate's call and an opaque white accent both take the
	 * else branch: the accent becomes the contrast color of the toolbar theme, or keeps its
	 * previous value if that theme does not resolve. secondaryColor blends the toolbar theme color
	 * with the accent, or equals the accent when no theme resolves.
	 */
	private void applyThemeColors(int color) {
        if (color != 0xFFFFFFFF) {
        	accentColor = color;
        } else {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				accentColor = ThemeUtils.contrastColor(ThemeUtils.getThemeColor(this, resId));
			}
        }
        secondaryColor = accentColor;
        
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
        	secondaryColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, resId), accentColor);
        }
       
    	// Tints play, pause, previous and next and colors the title and both times with
    	// accentColor; shuffle and repeat take secondaryColor.
    	ImageView image = (ImageView) findViewById(R.id.play);
    	if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}
    	image = (ImageView) findViewById(R.id.pause);
    	if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}
    	TextView text = (TextView) findViewById(R.id.track_title);
    	if (text != null) {
            text.setTextColor(accentColor);
    	}
    	text = (TextView) findViewById(R.id.time_current);
    	if (text != null) {
            text.setTextColor(accentColor);
    	}
    	image = (ImageView) findViewById(R.id.prev);
    	if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}
    	image = (ImageView) findViewById(R.id.next);
    	if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}
    	image = (ImageView) findViewById(R.id.indicator_shuffle);
    	if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    	}
    	image = (ImageView) findViewById(R.id.indicator_repeat);
    	if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    	}
    	text = (TextView) findViewById(R.id.time_total);
    	if (text != null) {
    		text.setTextColor(accentColor);
    	}
	}

	/**
	 * An opaque white primary color is skipped, leaving the controls background unchanged; the
	 * accent always goes to applyThemeColors, where opaque white again means deriving it from the
	 * theme.
	 */
	@Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != 0xFFFFFFFF) {
        	toolbarColor = primaryColor;
        	LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
        	if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
        	}
        }
        applyThemeColors(accentColor);
	}
    
}
