/*
 * Displays a fixed list of audio tracks and drives a bound AudioService by sending it play, pause,
 * stop, previous and next Intents, then mirrors the service's local broadcasts back into the seek
 * bar, time labels, track title and play/pause buttons. The playlist is either built straight from
 * array resources or loaded and expanded by Audio516168_PlaylistManager, which answers through
 * PlaylistManagerReceiver. Shuffle and repeat modes live in a private preferences file and are
 * pushed into both the activity's playlist and the service's playlist. The player and cache
 * services are bound and the receivers registered in onStart and released in onStop, so
 * audioService and the receivers only track the service between those two calls. A row's context
 * menu routes by group id to sharing, ringtone setting (after write-settings and storage
 * permission steps), cache actions and a track info dialog that background tasks fill in.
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
 * Acts as the click listener for every player button and as the adapter's row click and context
 * menu listener, so all user input arrives through onClick, onPlaylistItemClick and
 * onPlaylistItemContextMenu.
 */
public class Audio516168
	extends MivorioActivity
	implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
	private static boolean ready = true;
	/**
	 * -1 means the app name resource is not resolved yet; onCreate fills it once, and the share
	 * text falls back to the app name it names.
	 */
	int iconId = -1;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Together with the next field, holds a ringtone request across the write-settings screen and
	 * the runtime permission dialog: the code is 1, 2 or 3 (ringtone, notification, alarm, as
	 * handleStoragePermission maps them) and the type holds the track index. Both are -1 when
	 * nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestType = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One toast is kept and reused by showToast, so quick repeated mode changes replace its text
	 * instead of queueing a new toast each time.
	 */
	private Toast toast = null;
	/**
	 * Both colors start as a translucent white and are replaced by applyThemeColors; themeColor
	 * paints the active controls and tintColor the inactive shuffle and repeat indicators.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * These four flags gate both the context menu entries added in onPlaylistItemContextMenu and
	 * the handlers in onContextItemSelected; with shareAllowed false the share entry (group 4) is
	 * never added.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean shareMenuShown = false;
	/**
	 * Flipped on every blink tick, so the current time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean titleVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread; task callbacks use it to touch
	 * dialogs and views.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the "AutoPlayTrack" extra on a fresh start; -1 means none. It is
	 * consumed once, by onServiceConnected or refreshList, whichever first has both a playlist and
	 * a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * bindRequested is set when bindService is called and serviceBound when the connection
	 * arrives; onStart checks both so a bind that is still in flight is not requested a second
	 * time.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;
	private AudioService audioService;
	/**
	 * Receives the player service from its binder and brings the service's playlist and the
	 * activity's playlist into agreement before any pending autoplay runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
		                                     IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.reference.get();
			serviceBound = true;

			// The UI is refreshed first so the seek bar, times and buttons reflect the service
			// before the playlist hand-over below.
			refreshPlayerUi();

			// A connection to a service that is paused on this playlist restarts the blinking time
			// label, as a Paused broadcast would.
			if ((audioService != null)
			    && isPlayingCurrentPlaylist()
			) {
				AudioService.PlaybackState playerState =
					audioService.getPlaybackState();

				if (playerState == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}
			// When the service already holds a non-empty playlist that isSameAs this one, the
			// activity adopts the service's instance so the row highlight and current index match
			// what is playing; a different non-empty service playlist is left alone; a missing or
			// empty one is replaced by this activity's playlist.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist =
					audioService.getPlaylist();

				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// Resume position and continue flag are reset so the service does not pick
						// up an older position for this playlist.
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);

						PlaylistAdapter adapter = (PlaylistAdapter)
							recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// Same reset as above after handing the service this activity's playlist.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setContinuePlayback(false);
				}

				// Autoplay runs here because playTrack needs the service; both markers are cleared
				// so the track plays only once. For example an "AutoPlayTrack" extra of 2 plays
				// row 2 and then autoPlayTrack goes back to -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Indicators are drawn from the stored preferences, not from the service, so they show
			// the user's last choice.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheSession cacheBinding;
	/**
	 * Receives the cache service and points it at its files before any row menu cache action is
	 * used.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
		                                     IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.reference.get();
			cacheBound = true;

			// Passes both file names to the service, the shared cache file first and then the
			// activity-specific one to merge.
			cacheService.selectFile(
				"audio_cache.dat");
			cacheService.mergeCache(
				"Audio516168_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// cacheBinding is cleared alongside the flag so nothing holds on to a disconnected
			// session.
			cacheBound = false;
			cacheBinding = null;
		}
	};
	/**
	 * Each tick toggles the current time label; stopTitleBlink stops the timer and leaves the
	 * label visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheSyncTask cacheTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private View trackInfoView;
	/**
	 * These track info fields are written to the saved state bundle and restored in onCreate, so
	 * the info dialog (id 2) can be rebuilt with the same content and scroll position after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; saved in the bundle so a recreated activity knows a fetch
	 * was interrupted and reloads with a zero max age.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch, kept so onDestroy and the progress dialog's cancel listener can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Asset descriptor handed to AssetInfoTask, kept so cancelling the progress dialog can close
	 * it.
	 */
	AssetFileDescriptor pendingTrackFd;
	/**
	 * Url of the last stream whose info fetch failed; volatile because StreamInfo2 may write it
	 * off the main thread while dialog code reads it on the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when Playlist.resourcesLoaded reports the track resources are present; it selects the
	 * playlist manager path for loading, saving and refreshing.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Polls the service once a second while it is playing; it stops on its own because it only
	 * reposts itself while isPlaying is true, and refreshPlayerUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position; the label then shows
					// "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Set when the activity hands over a non-configuration instance and cleared in every onPause.
	 */
	private boolean retainedForConfigChange;

	/**
	 * Refresh action item whose action view shows the spinner; null while the menu is not created
	 * or the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it
	 * once refreshMenuItem is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; set only on the playlist manager
	 * path.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	private Playlist playlist;
	/**
	 * Last text passed to setTrackTitle; several places compare it with the no_track string to
	 * decide whether the title may be overwritten or cleared.
	 */
	private String statusText;

	/**
	 * Main toolbar color from the swatch callback, used as the background of the music controls.
	 */
	private int toolbarColor;

	/**
	 * Lowercases "Audio" and appends "_event", so it always returns "audio_event".
	 */
	private static String getEventName(){
		String eventCategory = "Audio";
		return eventCategory.toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getSoundTypeName(int soundType){
		int id;
		switch(soundType){
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(id);
	}

	/**
	 * Dispatches on the clicked view id; the transport buttons act through the service when it is
	 * bound, and previous/next fall back to moving the local playlist cursor when the service is
	 * not playing this playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int i = view.getId();
			// Play hands this playlist to the service first so the TRACK_INDEX extra refers to the
			// same list the service will play.
			if (i == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					Intent serviceIntent =
						new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass()
						);
					// The index sent is the playlist's current one, or 0 without a playlist; after
					// the user moves the cursor to row 3 with next, the service is told to play
					// track 3.
					int trackIndex = (playlist != null)
					                 ? playlist.getCurrentIndex()
					                 : 0;
					serviceIntent.putExtra(
						"com.mivorio.dev821064.app954568.extra.TRACK_INDEX",
						trackIndex
					);
					serviceIntent.putExtra(
						"com.mivorio.dev821064.app954568.extra.PLAYER_TYPE",
						0
					);
					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (i == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent =
						new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
						);
					startService(serviceIntent);
				}
			}
			else if (i == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent =
						new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
						);
					startService(serviceIntent);
				}
			}
			else if (i == R.id.prev) {
				// Previous goes through the service only while it plays this playlist; otherwise
				// only the local cursor moves and the rows are redrawn so the highlight follows.
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent =
						new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass()
						);
					startService(serviceIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
				}
			}
			else if (i == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent =
						new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass()
						);
					startService(serviceIntent);
				}
				else if (playlist != null) {
					// The MANUAL reason tells the playlist the step came from the user rather than
					// from a track ending.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
				}
			}
			else if (i == R.id.indicator_shuffle) {
				// Shuffle is a two-way toggle: SEQUENTIAL becomes SHUFFLE and any other stored
				// mode becomes SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode =
					loadShuffleMode();
				if (shuffleMode ==
				    Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on)
					);
				}
				else {
					setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off)
					);
				}
			}
			else if (i == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode =
					loadRepeatMode();

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
				// toast.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song)
					);
					break;

				case ONE_TRACK:
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs)
					);
					break;

				case ALL_TRACKS:
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off)
					);
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Supplies the layout for the base activity's content setup.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onDestroy() {
		// The info fetch is cancelled with interruption and the pending item dropped so no
		// callback keeps working for a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		// The service connection was already released in onStop; here only the stale reference is
		// dropped.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * On return to a stopped activity the playlist manager's stored status decides what happens:
	 * EXPANDED triggers a fresh expansion and SAVED a reload of the saved file.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status =
				Audio516168_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, a one-day maximum age for the saved
				// playlist.
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	/**
	 * Saves the track info dialog content, pending fetch, title and refresh flags under the same
	 * keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a fetch that was still running stores its item, which lets onCreate tell an
		// interrupted fetch apart from none.
		if (pendingTrackItem != null) {
			outState.putParcelable(
				"GettingTrackInfo",
				pendingTrackItem
			);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean(
			"ShowingTrackInfo",
			showingTrackInfo
		);

		// The scroll offset is read from the live dialog view only while the dialog is showing;
		// otherwise the stored field keeps its last value.
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(
				R.id.scrollview
			);
			if (view != null) {
				int scrollY = view.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString(
			"TrackInfoDescription",
			trackInfoDescription
		);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Builds the player controls and list, restores saved state, then either builds the playlist
	 * directly or asks the playlist manager for it, depending on whether the manager is busy and
	 * whether the track resources are present.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(
			R.string.Audio516168_activity_title
		);

		// The stub must be inflated before the buttons are looked up, because the buttons live in
		// the inflated music_controls layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout, which
			// onToolbarSwatchReady later looks up as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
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
		ImageButton imageButton =
			(ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton =
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton =
			(ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout of itself when only its rows change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (iconId == -1) {
			iconId = AppInfo.getAppNameResId(this);
		}

		// Becomes true when a track info fetch was interrupted by recreation; it forces a zero max
		// age below.
		boolean needTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem =
				(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				needTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A restored title is written straight back into the view so the player bar keeps its
			// text across rotation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so a rotation does not replay the
		// track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(
				"AutoPlayTrack",
				-1
			);

			intent.getBooleanExtra(
				"fromNotification",
				false
			);
		}

		autoPlayPending = false;

		// When the manager is idle, a present resource set sends the activity down the manager
		// path; otherwise the playlist is built here directly from the four array resources and
		// shown at once.
		if (!Audio516168_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.resourcesLoaded(
					this,
					R.array.Audio516168_track_types,
					R.array.Audio516168_track_files
				);

			if (playlistExpandable) {
				needRefreshAction = true;

				long maxAgeMillis;
				// A pending or open info dialog needs the playlist now, so the max age drops from
				// one day (86,400,000 ms) to 0.
				if (!showingTrackInfo && !needTrackInfo) {
					maxAgeMillis = 24 * 60 * 60 * 1000L;
				}
				else {
					maxAgeMillis = 0L;
				}

				loadPlaylist(maxAgeMillis);
			}
			else {
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				expander.prefix = "Audio516168/playlist_954568_821064_516168";
				expander =
					expander.fromResources(
						this,
						R.array.Audio516168_track_files,
						R.array.Audio516168_track_titles,
						R.array.Audio516168_track_descriptions,

						R.array.Audio516168_track_types
					);

				// The modes come from the stored preferences, so a freshly built list starts with
				// the user's last shuffle and repeat choice.
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();
				refreshList();
			}
		}
		else {
			// With the manager busy, a fresh start recomputes the flags while a recreation keeps
			// the restored ones; a running expansion shows the spinner, which waits in
			// startProgressWhenReady until the menu exists.
			if (savedInstanceState == null) {
				needRefreshAction =
					playlistExpandable =
						Playlist.resourcesLoaded(
							this,
							R.array.Audio516168_track_types,
							R.array.Audio516168_track_files
						);
			}

			if (Audio516168_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(
			this,
			(LinearLayout)
				findViewById(R.id.contentAdLayout)
		);

		Display defaultDisplay =
			((WindowManager)
				 getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 asks applyThemeColors to derive colors from the toolbar theme until the swatch
		// callback supplies real ones.
		applyThemeColors(-1);
	}

	/**
	 * -1 for mainColor means no swatch color; the music controls then keep their background, and
	 * the theme color is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int mainColor, int themeColor) {
		if (mainColor != -1) {
			toolbarColor = mainColor;

			LinearLayout layout = (LinearLayout)
				findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(
					toolbarColor
				);
			}
		}

		applyThemeColors(themeColor);
	}

	/**
	 * themeColor -1 derives a contrast color from the toolbar theme; since -1 is also 0xFFFFFFFF,
	 * opaque white takes that derive path too. If the toolbar theme attribute resolves to 0, the
	 * previous themeColor is kept.
	 */
	private void applyThemeColors(int themeColor) {
		if (themeColor == -1) {
			int toolbarTheme =
				ThemeUtils.resolveResourceId(
					this,
					R.attr.toolbar_theme
				);
			if (toolbarTheme != 0) {
				int toolbarColorId =
					ThemeUtils.contrastColor(
						ThemeUtils.getThemeColor(this, toolbarTheme)
					);
				this.themeColor =
					themeColor = toolbarColorId;
			}
		}
		else {
			this.themeColor = themeColor;
		}

		// tintColor is themeColor blended with the toolbar color when a toolbar theme exists, and
		// equals themeColor otherwise.
		tintColor = this.themeColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(
			this,
			R.attr.toolbar_theme
		);
		if (toolbarTheme != 0) {
			tintColor =
				ThemeUtils.blendColors(
					ThemeUtils.getThemeColor(this, toolbarTheme),
					this.themeColor
				);
		}

		// Play, pause, previous, next and the title and time texts get themeColor; the shuffle and
		// repeat indicators get tintColor, which the indicator updaters may later replace per
		// mode.
		ImageView view =
			(ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(
				this.themeColor,
				PorterDuff.Mode.SRC_IN
			);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(
				this.themeColor,
				PorterDuff.Mode.SRC_IN
			);
		}

		TextView textView =
			(TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		textView =
			(TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(
				this.themeColor,
				PorterDuff.Mode.SRC_IN
			);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(
				this.themeColor,
				PorterDuff.Mode.SRC_IN
			);
		}

		view = (ImageView)
			findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(
				tintColor,
				PorterDuff.Mode.SRC_IN
			);
		}

		view = (ImageView)
			findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(
				tintColor,
				PorterDuff.Mode.SRC_IN
			);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
	}

	/**
	 * Builds the options menu from current flags: share is promoted to an action icon only when
	 * shareMenuShown, and the refresh item is kept only when needRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(
			R.menu.audio_list_options_menu,
			menu
		);

		if (shareMenuShown) {
			MenuItem item =
				menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS
				);
				if (item != null) {
					item.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS
					);
					item.setIcon(
						R.drawable.ic_share_black_24dp
					);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// A spinner requested before the menu existed is started now that refreshMenuItem is
			// set.
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu,
		                                 false);
	}

	/**
	 * Runs before each menu display, so the checked shuffle and repeat submenu entries always
	 * match the stored preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem =
			menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu =
				shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode currentShuffleMode =
					loadShuffleMode();
				// Stored SEQUENTIAL checks the "off" entry and any other value the "on" entry.
				int modeItemId =
					(currentShuffleMode ==
					 Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				MenuItem menuItem =
					subMenu.findItem(modeItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem =
			menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu =
				repeatModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode currentRepeatMode =
					loadRepeatMode();
				int modeItemId;
				switch (currentRepeatMode) {
				case ONE_TRACK:
					modeItemId =
						R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					modeItemId =
						R.id.repeat_mode_all;
					break;

				case OFF:
				default:
					modeItemId =
						R.id.repeat_mode_off;
					break;
				}
				MenuItem menuItem =
					subMenu.findItem(modeItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(
			R.string.Audio516168_activity_title
		);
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
	 * Unhandled items and repeat choices made without a playlist fall through to the base class;
	 * every other listed item reports handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = true;
		switch (itemId) {
		case R.id.goto_current_track:
			Toast.makeText(
				this,
				R.string.no_current_track,
				Toast.LENGTH_LONG
			).show();
			break;

		// The list scroll and playback state are saved before the playlist is rebuilt by
		// expansion.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(
				Playlist.ShuffleMode.SEQUENTIAL,
				null
			);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(
				Playlist.ShuffleMode.SHUFFLE,
				null
			);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(
					Playlist.RepeatMode.OFF,
					null
				);
			}
			else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(
					Playlist.RepeatMode.ONE_TRACK,
					null
				);
			}
			else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(
					Playlist.RepeatMode.ALL_TRACKS,
					null
				);
			}
			else {
				handled = false;
			}
			break;

		// Share text prefers the service's now playing text when the service is prepared,
		// appending the item's url when it has a web url; without a prepared service it describes
		// the local current item; an empty result becomes "listening to" plus the app name.
		case R.id.share:
			String text = "";

			if ((audioService != null) &&
			    audioService.isPrepared()) {
				String playingSong = audioService.getNowPlayingText();
				if ((playingSong != null) &&
				    (playingSong.length() > 0) &&
				    !playingSong.equals(
					    getString(
						    R.string.no_track
					    )
				    )
				) {
					text = getString(
						R.string.listening_to,
						playingSong
					);
				}

				AudioItem currentTrackItem =
					audioService.getCurrentItem();
				if ((currentTrackItem != null) &&
				    currentTrackItem.hasWebUrl()
				) {
					String streamUri =
						currentTrackItem.url;
					// A space separates the url only when text is already present; with no now
					// playing text the url stands alone.
					if (text.length() > 0) {
						text += " ";
					}
					text += streamUri;
				}
			}
			else if ((playlist != null) &&
			         (playlist.getCurrentIndex() != -1)
			) {
				AudioItem currentTrackItem =
					playlist.getCurrentItem();
				text = describeItem(currentTrackItem);
			}
			if (text.length() == 0) {
				text = getString(
					R.string.listening_to,
					AppInfo.getAppName(
						this,
						iconId
					)
				);
			}

			Intent shareIntent =
				new Intent(
					Intent.ACTION_SEND
				);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(
				Intent.EXTRA_TEXT,
				text
			);
			startActivity(shareIntent);
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent =
					new Intent(
						audioService.getStopAction(),
						null,
						Audio516168.this,
						audioService.getClass()
					);
				startService(serviceIntent);
			}
			break;

		default:
			handled = false;
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Handles the return from the write-settings screen; the result code is ignored and
	 * canWriteSettings checks the actual grant instead.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	                                Intent data) {
		if (requestCode ==
		    ManageWritePermissionResult
		) {
			// Without the grant the pending request is dropped; with it the saved code and track
			// index continue to the storage permission step.
			if (!canWriteSettings()) {
				permissionRequestCode =
					-1;
				permissionRequestType = -1;
			}
			else if ((permissionRequestCode != -1) &&
			         (permissionRequestType != -1)
			) {
				handleStoragePermission(
					permissionRequestCode,
					permissionRequestType
				);
			}
		}

		super.onActivityResult(requestCode, resultCode,
		                       data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Each pause stores list scroll and playback state, so the list position survives even when
	 * the activity is killed afterwards.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainedForConfigChange = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the player and cache services, registers the three local receivers once each, and
	 * refreshes the player UI; onStop undoes all of it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType =
			PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			// The START action with player type 0 is the intent used for binding; BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent intent = new Intent("com.mivorio.dev821064.app954568.audio.action.START",
			                           null, this,
			                           AudioService
				                           .class);
			intent.putExtra(
				"com.mivorio.dev821064.app954568.extra.PLAYER_TYPE",
				0
			);

			bindService(intent, playerConnection,
			            Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound alongside, so the cache actions of the row menu reach it.
		if (!cacheBound) {
			// bindService's return value becomes cacheBound, so onStop unbinds only a bind that
			// was actually made; onServiceConnected sets the flag again.
			cacheBound = bindService(new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// All receivers go through LocalBroadcastManager, so only broadcasts sent inside this
		// process reach them.
		if (serviceReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter(
					"com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED"
				);
			intentFilter.addAction("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev821064.app954568.broadcast.ERROR");
			intentFilter.addCategory(Intent
				                         .CATEGORY_DEFAULT);

			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				broadcastManager.registerReceiver(
					serviceReceiver,
					intentFilter
				);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter(
					"com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET"
				);
			intentFilter
				.addAction("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent
				                         .CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(
					ringtoneReceiver,
					intentFilter
				);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter(
					"com.mivorio.dev821064.app954568.Audio516168.PlaylistManager.broadcast.PLAYLIST_LOADED"
				);
			intentFilter
				.addAction("com.mivorio.dev821064.app954568.Audio516168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
				.addAction("com.mivorio.dev821064.app954568.Audio516168.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
				.addAction("com.mivorio.dev821064.app954568.Audio516168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
				.addAction("com.mivorio.dev821064.app954568.Audio516168.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent
				                         .CATEGORY_DEFAULT);

			playlistReceiver =
				new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
				                          intentFilter);
			}
		}

		// The refresh runs even before the service connects, showing a disabled seek bar and "no
		// track" until onServiceConnected refreshes again.
		refreshPlayerUi();
	}

	/**
	 * Saves the playlist unless the manager is busy, then releases tasks, bindings and receivers
	 * and drops cached views so the next onStart looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio516168_PlaylistManager
				    .isSavingOrExpanding(this)
			) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// bindRequested is included so a bind that never connected is also released.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);

			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (serviceReceiver != null) {
			broadcastManager
				.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager
				.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager
				.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		stopTitleBlink();

		// Cleared so setTrackTitle and refreshPlayerUi find fresh views after a restart.
		trackTitleView = null;

		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Expands the refresh item's action view; without a menu item the request is only remembered
	 * and onCreateOptionsMenu starts it later.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat
				.expandActionView(refreshMenuItem);
		}
		else {
			startProgressWhenReady = true;
			return;
		}
		startProgressWhenReady = false;
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat
				.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// Carries the service's current track and state over into a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist. If the service's playlist is
		// unrelated to the new one the method returns without touching the service; otherwise the
		// service receives the new playlist, and when the service had a playlist its playback
		// state is copied into the new one.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.refreshState();
				// The index search runs only when the service's playlist differs from the
				// activity's current playlist; when they are equal the new playlist keeps its own
				// index.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the item the service
					// is playing; otherwise the item is looked up in the new playlist, first by
					// item and then by url.
					if ((trackIndex == -1) ||
					    !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
					                       audioService.getCurrentItem())
					) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// An index of -1 (item not found) fails isValidIndex, so the new playlist's
					// current index stays unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Reacts to the playlist manager's replies: a loaded or expanded list replaces the activity's
	 * playlist, a missing saved list triggers expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context,
		                            Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev821064.app954568.Audio516168.PlaylistManager.broadcast.PLAYLIST_LOADED"
				    .equals(action)
			) {
				// Computed before the playlist is replaced, because afterwards it would compare
				// against the new list; it is true when the service has no playlist or plays the
				// old one.
				boolean wasPlayingCurrentItem =
					(audioService != null) &&
					((audioService.getPlaylist() == null) ||
					 audioService.getPlaylist().isSameAs(playlist));
				// The stored modes override whatever modes the loaded file carried.
				Playlist.RepeatMode repeatMode =
					loadRepeatMode();
				Playlist.ShuffleMode shuffleMode =
					loadShuffleMode();

				Playlist loadedPlaylist =
					Audio516168_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode =
						shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(
						loadShuffleMode()
					);
					updateRepeatIndicator(
						loadRepeatMode()
					);

					// The freshly loaded list is saved back at once with the stored modes.
					savePlaylist();

					// When the service was on the old list, it is moved to the new instance with a
					// reset resume position.
					if (wasPlayingCurrentItem) {
						audioService.setPlaylist(
							playlist
						);
						audioService.resumePosition =
							0;
					}

					refreshPlayerUi();

					if ((audioService != null) &&
					    isPlayingCurrentPlaylist()
					) {
						AudioService
							.PlaybackState playerState =
							audioService
								.getPlaybackState();

						if (playerState ==
						    AudioService
							    .PlaybackState
							    .Paused
						) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev821064.app954568.Audio516168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				         .equals(action)
			) {
				// A saved playlist that could not be loaded is rebuilt by expansion from the
				// resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev821064.app954568.Audio516168.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				         .equals(action)
			) {
				// Same hand-over as for a loaded list, without the save, since expandPlaylist asks
				// the manager to save after expanding; the spinner stops even when no playlist
				// came back.
				boolean wasPlayingCurrentItem =
					(audioService != null) &&
					((audioService.getPlaylist() == null) ||
					 audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode =
					loadRepeatMode();
				Playlist.ShuffleMode shuffleMode =
					loadShuffleMode();

				Playlist loadedPlaylist =
					Audio516168_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode =
						shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(
						loadShuffleMode()
					);
					updateRepeatIndicator(
						loadRepeatMode()
					);

					if (wasPlayingCurrentItem) {
						audioService.setPlaylist(
							playlist
						);
						audioService.resumePosition =
							0;
					}
				}

				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev821064.app954568.Audio516168.PlaylistManager.broadcast.PLAYLIST_SAVED"
				         .equals(action)
			) {
			}
			else if ("com.mivorio.dev821064.app954568.Audio516168.PlaylistManager.broadcast.ERROR"
				         .equals(action)
			) {
				// The status must be a PlaylistStatus name; valueOf throws for an unknown one.
				// Loading and saving errors change nothing, and only an expansion error stops the
				// spinner.
				String statusString =
					intent.getStringExtra(
						"com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS"
					);
				if (statusString != null) {
					PlaylistStatus status =
						PlaylistStatus.valueOf(
							statusString
						);
					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;

					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * True only when the service is known and the activity's playlist isSameAs the one the service
	 * holds.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Applies the service's broadcasts to the player bar, but only while the service plays this
	 * activity's playlist; broadcasts for other playlists are dropped at the top.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED"
				    .equals(action)
			) {
				// The STATE extra must hold a PlaybackState name; valueOf throws for a missing or
				// unknown one.
				String stateString =
					intent.getStringExtra(
						"com.mivorio.dev821064.app954568.extra.STATE"
					);
				intent.getIntExtra(
					"com.mivorio.dev821064.app954568.extra.PLAYER_TYPE",
					0
				);

				AudioService.PlaybackState playbackState =
					AudioService.PlaybackState.valueOf(
						stateString);

				switch (playbackState) {
				case Playing:
					refreshPlayerUi();

					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;

				// Paused hides the pause button and starts the blinking time label; Playing and
				// Preparing stop the blink.
				case Paused:
					updatePlayPauseButtons(false);
					if (titleBlinker != null) {
						titleBlinker.start();
					}
					break;

				// Preparing shows the upcoming title and resets progress to "0:00" before the new
				// track reports a position.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(
							audioService
								.getNowPlayingText()
						);
					}

					updatePlayPauseButtons(true);
					stopTitleBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					break;

				case Stopped:
					// seekBar may have been cleared by onStop, so it is looked up again before
					// being reset.
					if (seekBar == null) {
						seekBar =
							(SeekBar)
								findViewById(
									R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);
					stopTitleBlink();

					// The title is blanked unless it already shows the no_track text, so a stopped
					// player shows no stale title.
					if ((statusText != null) &&
					    !statusText.equals(getString(R.string.no_track))
					) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				// Rows are redrawn after every state change so each row can show the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED"
				         .equals(action)
			) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar maximum, which
					// refreshPlayerUi sets from getDuration.
					int position = intent.getIntExtra(
						"com.mivorio.dev821064.app954568.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED"
				         .equals(action)
			) {
				String text =
					intent.getStringExtra(
						"com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT"
					);
				// Empty text becomes the no_track string; non-empty text is blanked while the
				// service is stopped and the title already differs from no_track.
				if ((text == null) ||
				    (text.length() == 0)
				) {
					text =
						getString(R.string.no_track);
				}
				else {
					if ((audioService != null) &&
					    (audioService.getPlaybackState() ==
					     AudioService
						     .PlaybackState
						     .Stopped) &&
					    (statusText != null) &&
					    !statusText.equals(getString(
						    R.string.no_track))
					) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED"
				         .equals(action)
			) {
			}
			else if ("com.mivorio.dev821064.app954568.broadcast.ERROR".equals(action)) {
				// A service error message takes the title slot; a broadcast without a message
				// leaves the title unchanged.
				String text =
					intent.getStringExtra(
						"com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE"
					);
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev821064.app954568.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Each row menu item carries the track index as its item id and the action as its group id; an
	 * item id of -1 or an unknown group goes to the base class, and every known group reports
	 * handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean playerIsCurrent;

		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		switch (group) {
		// Group 4 shares the row's description through ACTION_SEND, falling back to "listening to"
		// plus the app name when describeItem returns empty.
		case 4:
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						String text = describeItem(trackItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppInfo.getAppName(Audio516168.this,
							                                                           iconId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(Audio516168.this, R.string.error_could_not_get_selected_item,
						               Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(Audio516168.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) { startActivity(intent); }
			}
			break;

		case 1:
			// Groups 1 to 3 set the track as ringtone, notification or alarm sound; without the
			// write-settings grant the system settings screen is requested first, and the group
			// number travels on as the request code.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					handleStoragePermission(
						1,
						trackIndex
					);
				}
				else {
					handleWriteSettingsPermission(
						1,
						trackIndex
					);
				}
			}
			break;

		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					handleStoragePermission(
						2,
						trackIndex
					);
				}
				else {
					handleWriteSettingsPermission(
						2,
						trackIndex
					);
				}
			}
			break;

		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					handleStoragePermission(
						3,
						trackIndex
					);
				}
				else {
					handleWriteSettingsPermission(
						3,
						trackIndex
					);
				}
			}
			break;

		// Group 6 remembers the item and shows the progress dialog; onPrepareDialog for id 3 then
		// starts the actual info fetch.
		case 6:
			if (playlist != null) {
				AudioItem trackItem =
					playlist.getItem(trackIndex);
				if (trackItem != null) {
					boolean isStream = trackItem.type.isLiveStream();

					pendingTrackItem = trackItem;

					showDialog(3);
				}
			}
			break;

		// Group 19 deletes the cached file, calling the bound cache service directly or, when it
		// is not bound, sending it a DELETE Intent with the url.
		case 19:
			if (playlist != null) {
				AudioItem trackItem =
					playlist.getItem(trackIndex);
				if (trackItem != null) {
					if (cacheService != null) {
						cacheService.deleteCache(trackItem.url);
					}
					else {
						String uri = trackItem.url;

						Intent serviceIntent = new Intent(
							"com.mivorio.dev821064.app954568.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService
								.class);
						serviceIntent.putExtra(
							"com.mivorio.dev821064.app954568.extra.FROM_URI",
							uri
						);
						startService(serviceIntent);
					}
				}
			}
			break;

		// Group 18 restarts a track from zero: the current track of the playing list is also
		// seeked to 0 in the service, and any other track only has its cached progress reset,
		// which needs the cache service.
		case 18:
			if ((audioService != null) &&
			    (playlist != null)
			) {
				boolean handled = false;
				playerIsCurrent =
					playlist.isSameAs(audioService.getPlaylist());

				if (playerIsCurrent &&
				    playlist.isCurrentIndex(trackIndex)
				) {
					audioService.resumePosition = 0;
					audioService.setContinuePlayback(false);

					audioService.seekTo(0);

					if (cacheService != null) {
						cacheService.setProgress(
							playlist.getItemKey(trackIndex),
							0
						);
					}

					handled = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress(
						playlist.getItemKey(trackIndex),
						0
					);

					handled = true;
				}

				// Rows are redrawn only when something was reset, so their progress display
				// updates.
				if (handled) {
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Groups 17 and 16 stop or pause only when the chosen row is the current track of the
		// playlist the service is playing; other rows are ignored.
		case 17:
			if ((audioService != null) &&
			    (playlist != null)
			) {
				playerIsCurrent =
					playlist.isSameAs(audioService.getPlaylist());

				if (playerIsCurrent &&
				    playlist.isCurrentIndex(trackIndex)
				) {
					audioService.resumePosition = 0;
					audioService.setContinuePlayback(false);

					Intent serviceIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(serviceIntent);
				}
			}
			break;

		case 16:
			if ((audioService != null) &&
			    (playlist != null)
			) {
				playerIsCurrent =
					playlist.isSameAs(audioService.getPlaylist());

				if (playerIsCurrent &&
				    playlist.isCurrentIndex(trackIndex)
				) {
					audioService.resumePosition = 0;
					audioService.setContinuePlayback(false);

					Intent serviceIntent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(serviceIntent);
				}
			}
			break;

		// Groups 15 and 14 both play the chosen row.
		case 15:
		case 14:
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Group 13 cancels a running download and needs the bound cache service.
		case 13:
			if ((playlist != null) && (cacheService != null)) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					String uri = trackItem.url;
					cacheService.cancelDownload(uri);
				}
			}
			break;

		// Group 11 downloads a cacheable, non-live track and plays it when the download finishes,
		// by handing the cache service a PendingIntent that carries the play request.
		case 11:
			if (playlist != null) {
				AudioItem trackItem =
					playlist.getItem(trackIndex);
				if ((trackItem != null) &&
				    trackItem.isCacheable() &&
				    !trackItem.type.isLiveStream()
				) {
					// PendingIntents with the same action and component but different request
					// codes stay separate, so each new request code keeps this play request from
					// replacing an earlier one.
					int requestCode =
						IdGenerator.next();

					Playlist pList = playlist;
					String songTitle = trackItem.title;

					Intent playIntent =
						new Intent("com.mivorio.dev821064.app954568.audio.action.PLAY", null,
						           this,
						           AudioService.class);
					playIntent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX",
					                    trackIndex);
					playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
					if (pList != null) {
						playIntent.putExtra(
							"com.mivorio.dev821064.app954568.extra.PLAYLIST_ID",
							pList.id
						);
					}
					playIntent.putExtra(
						"com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX",
						Audio516168_PlaylistManager.getActionPrefix()
					);
					if ((songTitle != null) &&
					    !songTitle.isEmpty()
					) {
						playIntent.putExtra(
							"com.mivorio.dev821064.app954568.extra.TITLE",
							songTitle
						);
					}

					// The nested load intent lets the play request reload this activity's saved
					// playlist file; it gets its own request code for the same reason as the play
					// intent.
					Intent loadIntent =
						Audio516168_PlaylistManager.createLoadIntent(
							this,
							"Audio516168_playlist.json"
						);
					playIntent.putExtra(
						"com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(
							this,
							IdGenerator.next(),
							loadIntent,
							0
						)
					);

					PendingIntent pendingIntent = PendingIntent.getService(
						this,
						requestCode,
						playIntent,
						0
					);
					// Without a PendingIntent the download is not started and a toast reports that
					// the audio service could not be started.
					if (pendingIntent != null) {
						if (cacheService != null) {
							cacheService.download(
								trackItem.url,
								false,
								true,
								pendingIntent
							);
						}
						else {
							Intent serviceIntent =
								new Intent(
									"com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService
										.class
								);
							serviceIntent.putExtra(
								"com.mivorio.dev821064.app954568.extra.FROM_URI",
								trackItem.url
							);
							serviceIntent.putExtra(
								"com.mivorio.dev821064.app954568.extra.AUTOPLAY",
								true
							);
							serviceIntent.putExtra(
								"com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT",
								pendingIntent
							);
							startService(serviceIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(
							this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG
						).show();
					}
				}
			}
			break;

		// Group 12 downloads a cacheable, non-live track without autoplay, directly or through a
		// DOWNLOAD Intent with AUTOPLAY false.
		case 12:
			if (playlist != null) {
				AudioItem trackItem =
					playlist.getItem(trackIndex);
				if ((trackItem != null) &&
				    trackItem.isCacheable() &&
				    !trackItem.type.isLiveStream()
				) {
					if (cacheService != null) {
						cacheService.download(
							trackItem.url
						);
					}
					else {
						String uri = trackItem.url;

						Intent serviceIntent =
							new Intent(
								"com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService
									.class
							);
						serviceIntent.putExtra(
							"com.mivorio.dev821064.app954568.extra.FROM_URI",
							uri
						);
						serviceIntent.putExtra(
							"com.mivorio.dev821064.app954568.extra.AUTOPLAY",
							false
						);
						startService(serviceIntent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Second step of setting a sound: with WRITE_EXTERNAL_STORAGE granted the sound is set at
	 * once, otherwise the permission is requested with the same code (1 to 3) so
	 * onRequestPermissionsResult can finish the job.
	 */
	private void handleStoragePermission(int requestCode, int requestType) {
		permissionRequestCode = requestCode;
		permissionRequestType = requestType;

		if (ContextCompat
			    .checkSelfPermission(this,
			                         Manifest
				                         .permission
				                         .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
		) {
			// When the system says a rationale is due, the request is made only after the user
			// confirms the explanation dialog.
			if (ActivityCompat
				    .shouldShowRequestPermissionRationale(this,
				                                          Manifest.permission.WRITE_EXTERNAL_STORAGE)
			) {
				showConfirmDialog(
					getString(
						R.string.file_save_permission_request
					),
					new DialogInterface
					.OnClickListener() {
						@Override
						public final void onClick(
							DialogInterface dialog,
							int which
						) {
							// OK requests the permission; Cancel (the same listener with
							// BUTTON_NEGATIVE) and dismissal clear the pending request.
							switch (which) {
							case DialogInterface
								.BUTTON_POSITIVE:
								ActivityCompat
									.requestPermissions(
										Audio516168.this,
										new String
											[]{
											Manifest
												.permission
												.WRITE_EXTERNAL_STORAGE
										},
										permissionRequestCode
									);
								break;

							default:
								permissionRequestCode =
									-1;
								permissionRequestType =
									-1;
								break;
							}
						}
					},
					new DialogInterface
					.OnCancelListener() {
						@Override
						public final void onCancel(
							DialogInterface dialog
						) {
							permissionRequestCode =
								-1;
							permissionRequestType =
								-1;
						}
					}
				);
			}
			else {
				ActivityCompat
					.requestPermissions(
						Audio516168.this,
						new String[]{
							Manifest
								.permission
								.WRITE_EXTERNAL_STORAGE
						},
						requestCode
					);
			}
		}
		else {
			// requestType holds the track index here; the code picks the sound type, 1 ringtone, 2
			// notification, 3 alarm, and the pending pair is cleared afterwards.
			switch (requestCode) {
			case 1:
				setItemAsSound(
					requestType,
					RingtoneManager
						.TYPE_RINGTONE
				);
				break;

			case 2:
				setItemAsSound(
					requestType,
					RingtoneManager
						.TYPE_NOTIFICATION
				);
				break;

			case 3:
				setItemAsSound(
					requestType,
					RingtoneManager
						.TYPE_ALARM
				);
				break;

			default:
				break;
			}

			permissionRequestCode =
				-1;
			permissionRequestType = -1;
		}
	}

	/**
	 * Finishes a storage permission request: codes 1 to 3 set the pending track as the matching
	 * sound type when the first result is a grant, other codes go to the base class, and the
	 * pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
			    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(
					permissionRequestType,
					RingtoneManager
						.TYPE_RINGTONE
				);
			}
			break;

		case 2:
			if (grantResults.length > 0
			    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(
					permissionRequestType,
					RingtoneManager
						.TYPE_NOTIFICATION
				);
			}
			break;

		case 3:
			if (grantResults.length > 0
			    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(
					permissionRequestType,
					RingtoneManager
						.TYPE_ALARM
				);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode,
			                                 permissions, grantResults);
			break;
		}

		permissionRequestCode = -1;
		permissionRequestType = -1;
	}

	/**
	 * Request code for the write-settings screen; it differs from the permission codes 1 to 3 so
	 * onActivityResult can tell its result apart.
	 */
	private static final int ManageWritePermissionResult =
		50;

	/**
	 * Reads the stored repeat mode, defaulting to OFF when none is stored; a stored string that is
	 * not a RepeatMode name makes valueOf throw. The playlist and service are consulted only when
	 * no preferences object is available.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs =
			getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			String modeString =
				prefs.getString(
					SettingKey_RepeatMode,
					Playlist.RepeatMode.OFF.name()
				);
			mode = Playlist.RepeatMode.valueOf(
				modeString
			);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode =
					audioService.getRepeatMode();
			}
			else { mode = Playlist.RepeatMode.OFF; }
		}
		return mode;
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then stores it with a
	 * synchronous commit; a null or empty message shows no toast, which is how the menu choices
	 * stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs =
			getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor =
				prefs.edit();
			if (editor != null) {
				editor.putString(
					SettingKey_RepeatMode,
					mode.name()
				);
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Preference keys used by the mode load and save methods; the shuffle mode is stored under
	 * "PLAYLIST_MODE".
	 */
	private static final String SettingKey_ShuffleMode =
		"PLAYLIST_MODE";
	private static final String SettingKey_RepeatMode =
		"REPEAT_MODE";

	/**
	 * Reads the stored shuffle mode, defaulting to SEQUENTIAL, with the same fallback order and
	 * the same valueOf rule as loadRepeatMode.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs =
			getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			String modeString =
				prefs.getString(
					SettingKey_ShuffleMode,
					Playlist.ShuffleMode.SEQUENTIAL
						.name()
				);
			mode = Playlist.ShuffleMode.valueOf(
				modeString
			);
		}
		if (mode == null) {
			if (playlist != null) {
				mode =
					playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode =
					audioService.getShuffleMode();
			}
			else {
				mode =
					Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Sets the mode on the local playlist and shuffles it for SHUFFLE; the service's playlist gets
	 * the mode too, and is shuffled itself only when there is no local playlist or sharesOrderWith
	 * reports no shared order with it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode ==
			    Playlist.ShuffleMode.SHUFFLE
			) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist =
				audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode =
				mode;
			if ((mode ==
			     Playlist.ShuffleMode.SHUFFLE) &&
			    ((playlist == null) ||
			     !servicePlaylist.sharesOrderWith(playlist))
			) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs =
			getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor =
				prefs.edit();
			if (editor != null) {
				editor.putString(
					SettingKey_ShuffleMode,
					mode.name()
				);
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Named private preferences file for the modes, separate from the activity's own
	 * getPreferences file that holds list position and playback state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
			"com.mivorio.dev821064.app954568.AudioActivity",
			MODE_PRIVATE
		);
	}

	/**
	 * OFF shows the repeat icon in tintColor and ONE_TRACK the repeat-one icon in themeColor;
	 * ALL_TRACKS shows the repeat icon and ends with the themeColor filter applied after the
	 * switch, while an unknown mode returns early with tintColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView)
			findViewById(R.id.indicator_repeat);
		if (view != null) {
			int tintColor = this.themeColor;
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
				);
				tintColor = this.tintColor;
				break;

			case ONE_TRACK:
				view.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
				);
				break;

			case ALL_TRACKS:
				view.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
				);
				view.setColorFilter(
					ThemeUtils.resolveColor(
						this,
						R.attr.colorPrimary
					)
				);
				break;

			default:
				view.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
				);
				view.setColorFilter(
					this.tintColor,
					PorterDuff.Mode.SRC_IN
				);
				return;
			}

			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Registers with the manager a playlist built from the expander settings alone, then sends the
	 * four array resource ids, the file name and SAVE_AFTER_EXPANDING true; the reply arrives as
	 * PLAYLIST_EXPANDED or ERROR and stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516168.PlaylistManager.action.EXPAND",
		                           null, getApplicationContext(),
		                           Audio516168_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.prefix = "Audio516168/playlist_954568_821064_516168";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio516168_PlaylistManager.setCurrentPlaylist(
			expander.build()
		);

		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID",
		                R.array.Audio516168_track_files);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID",
		                R.array.Audio516168_track_titles);
		intent.putExtra(
			"com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio516168_track_descriptions
		);

		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		                R.array.Audio516168_track_types);

		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME",
		                "Audio516168_playlist.json");
		intent.putExtra(
			"com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
	 * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516168.PlaylistManager.action.LOAD",
		                           null, this,
		                           Audio516168_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME",
		                "Audio516168_playlist.json");
		intent.putExtra(
			"com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis
		);
		startService(intent);
	}

	/**
	 * The playlist is stored in the manager before the SAVE Intent is sent, so the manager saves
	 * this playlist under the given file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516168.PlaylistManager.action.SAVE",
		                           null, this,
		                           Audio516168_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME",
		                "Audio516168_playlist.json");
		Audio516168_PlaylistManager.setCurrentPlaylist(
			playlist
		);

		startService(intent);
	}

	/**
	 * Moves the local cursor, then looks the item up through the adapter, so nothing is sent until
	 * refreshList has set an adapter. Without an item or a service only the cursor moves.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter =
			(PlaylistAdapter)
				recyclerView.getAdapter();
		AudioItem trackItem =
			(adapter != null)
			? (AudioItem) adapter.getItem(trackIndex)
			: null;
		if (trackItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setContinuePlayback(false);

				Intent serviceIntent =
					new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
					);
				serviceIntent.putExtra(
					"com.mivorio.dev821064.app954568.extra.TRACK_INDEX",
					trackIndex
				);
				startService(serviceIntent);

				// Cleared so the next setTrackTitle looks the view up again.
				trackTitleView = null;

				// If the service is not bound yet, the play Intent is also used to bind;
				// onServiceConnected then refreshes the UI.
				if (!serviceBound) {
					bindRequested = true;

					bindService(serviceIntent,
					            playerConnection,
					            Context.BIND_AUTO_CREATE
					);
				}
				else { refreshPlayerUi(); }
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onPlaylistItemClick(int position) {
		if (position >= 0) {
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds a row's context menu with the track index as item id and the action as group id, the
	 * pair onContextItemSelected decodes; an invalid index adds nothing.
	 */
	@Override
	public void onPlaylistItemContextMenu(ContextMenu menu, int trackIndex) {
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			AudioItem trackItem = playlist.getItem(trackIndex);

			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices that hasTelephony reports as phones.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(
					1,
					trackIndex,
					0,
					R.string.audio_context_menu_ringtone
				);
			}
			if (notificationAllowed) {
				menu.add(
					2,
					trackIndex,
					0,
					R.string.audio_context_menu_notification_sound
				);
			}
			if (alarmAllowed) {
				menu.add(
					3,
					trackIndex,
					0,
					R.string.audio_context_menu_alarm_sound
				);
			}

			if (shareAllowed) {
				menu.add(
					4,
					trackIndex,
					0,
					R.string.audio_context_menu_share
				);
			}
		}
	}

	/**
	 * statusText is stored even when the view is missing, so a later save and restore keeps the
	 * text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView)
				findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The time labels are looked up lazily and cached; a missing view makes the call do nothing.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)
				findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)
				findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and telephony for ringtones; each failure shows its own toast. Otherwise SetRingtoneService
	 * receives the item, the playlist's audio folder and the type.
	 */
	private void setItemAsSound(int itemIndex, int type) {
		String storageState =
			Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(
			    storageState)) {
			if (playlist == null) {
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
				).show();
				return;
			}
			AudioItem trackItem = null;
			if (playlist.isValidIndex(itemIndex)) {
				trackItem =
					playlist.getItem(itemIndex);
			}
			if (trackItem == null) {
				Toast.makeText(
					this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG
				).show();
				return;
			}

			if (trackItem.type.isLiveStream()) {
				Toast.makeText(
					this,
					getString(
						R.string.unable_to_set_live_stream,
						getSoundTypeName(
							type
						)
					),
					Toast.LENGTH_LONG
				).show();
				return;
			}

			if (!hasTelephony() &&
			    (type ==
			     RingtoneManager.TYPE_RINGTONE)) {
				Toast.makeText(
					this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG
				).show();
				return;
			}

			Intent intent =
				new Intent(
					this,
					SetRingtoneService.class
				);
			intent.putExtra(
				"com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_ITEM",
				trackItem
			);
			intent.putExtra(
				"com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_FOLDER",
				playlist.audioFolder
			);
			intent.putExtra(
				"com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_TYPE",
				type
			);
			startService(intent);
		}
		else {
			Toast.makeText(
				this,
				getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)
				),
				Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Stores the first fully visible row, the playlist's player state and current index in the
	 * activity's preferences; -1 (no row fully visible) is stored as 0.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleItem =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}

			SharedPreferences prefs =
				getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor =
					prefs.edit();
				if (editor != null) {
					editor.putInt(
						"listIndex",
						firstVisibleItem
					);

					if (playlist != null) {
						editor.putString(
							"playerState",
							playlist.playerState.name()
						);
						editor.putInt(
							"currentTrack",
							playlist.getCurrentIndex()
						);
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, restores the stored scroll row,
	 * then runs a pending autoplay if the service is stopped or paused on another playlist.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio516168
				)
			);
		}
		else {
			PlaylistAdapter adapter =
				(PlaylistAdapter)
					recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs =
			getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(
					position
				);
			}
		}

		if ((playlist != null) &&
		    (audioService != null)
		) {
			boolean wasPlayingCurrentItem;
			// autoPlayTrack is reset even when playback was skipped because the service was busy
			// with this playlist, so the request is used at most once.
			if (autoPlayTrack >= 0) {
				wasPlayingCurrentItem =
					playlist.isSameAs(
						audioService.getPlaylist()
					);
				if (audioService.isStopped() ||
				    (audioService.isPaused() &&
				     !wasPlayingCurrentItem)
				) { playTrack(autoPlayTrack); }

				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				wasPlayingCurrentItem =
					playlist.isSameAs(
						audioService.getPlaylist()
					);
				if (audioService.isStopped() ||
				    (audioService.isPaused() &&
				     !wasPlayingCurrentItem)
				) { playTrack(0); }
			}
			else { return; }

			autoPlayPending = false;
		}
	}

	/**
	 * Does nothing until the time label has been looked up; otherwise it stops the blinker and
	 * leaves the label visible.
	 */
	private void stopTitleBlink() {
		if ((titleBlinker != null) &&
		    (currentTimeView != null)
		) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Below API 23 the WRITE_SETTINGS permission is granted at install time, so true is returned
	 * without a check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >=
		    Build.VERSION_CODES.M
		) { return Settings.System.canWrite(this); }

		return true;
	}

	/**
	 * Records the pending request and, after the user confirms, opens the system write-settings
	 * screen for this package with request code 50; onActivityResult continues from there.
	 */
	private void handleWriteSettingsPermission(int requestCode, int typeCode) {
		permissionRequestCode =
			requestCode;
		permissionRequestType = typeCode;

		showConfirmDialog(
			getString(
				R.string.write_settings_permission_request
			),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(
					DialogInterface dialog,
					int which) {
					switch (which) {
					case DialogInterface
						.BUTTON_POSITIVE:
						Intent intent =
							new Intent(
								Settings
									.ACTION_MANAGE_WRITE_SETTINGS
							);
						intent.setData(
							Uri.parse(
								"package:com.mivorio.dev821064.app954568"
							)
						);
						startActivityForResult(
							intent,
							ManageWritePermissionResult
						);
						break;

					default:
						permissionRequestCode =
							-1;
						permissionRequestType =
							-1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(
					DialogInterface dialog) {
					permissionRequestCode =
						-1;
					permissionRequestType = -1;
				}
			}
		);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing the
	 * dialog calls only the cancel listener.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener
		                               cancelListener
	) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
	 * plays this playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playActive = false;
		boolean pauseActive = false;
		if (isPlaying && isPlayingCurrentPlaylist()) {
			playActive = pauseActive = true;
		}
		if (playButton == null) {
			playButton =
				(ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playActive) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton =
				(ImageButton)
					findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (pauseActive) { pauseButton.setVisibility(View.VISIBLE); }
			else { pauseButton.setVisibility(View.GONE); }
		}
	}

	/**
	 * Looks the seek bar up again, then either resets everything to the idle "no track" look or,
	 * when the service plays this playlist, copies duration, position and title from it and
	 * restarts the one-second progress polling.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar)
			findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService == null) || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopTitleBlink();

				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService
						               .getDuration()
					);

					// The title is replaced only when no view was found yet or it shows nothing or
					// no_track, so an error message or other text stays.
					if ((trackTitleView == null) ||
					    ((statusText == null) ||
					     statusText.equals(getString(R.string.no_track)))
					) {
						setTrackTitle(
							audioService
								.getNowPlayingText()
						);
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(
							TimeFormatter.format(
								position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration =
						audioService
							.getDuration();
					if (duration != -1) {
						setTotalTimeText(
							TimeFormatter.format(
								duration));
					}
					else { setTotalTimeText("0:00"); }

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater,
						                    1000L);
					}
				}
				else { seekBar.setProgress(0); }

				// A new listener is set on every refresh, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar
						.OnSeekBarChangeListener() {
						@Override
						public final void onProgressChanged(
							SeekBar s1,
							int p1,
							boolean
							fromUser) {
							// fromUser separates drags from this code's own setProgress calls, so
							// only user drags seek; a drag while another playlist plays moves only
							// the time label.
							if (fromUser &&
							    (audioService != null)
							) {
								if (isPlayingCurrentPlaylist()) {
									audioService
										.seekTo(p1);
								}

								setCurrentTimeText(
									TimeFormatter
									.format(
									p1));
							}
						}

						@Override
						public void onStartTrackingTouch(
							SeekBar s1) {
						}

						@Override
						public void onStopTrackingTouch(
							SeekBar s1) {
						}
					});

				updatePlayPauseButtons(
					audioService.isPlaying());
			}
		}
	}

	/**
	 * Empty or null messages are ignored; otherwise the shared toast shows the new text for a
	 * short time.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this,
				                       "",
				                       Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
			(TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if ((telephonyManager == null) ||
		    (telephonyManager.getPhoneType() !=
		     TelephonyManager.PHONE_TYPE_NONE)) {
			return true;
		}
		return false;
	}

	/**
	 * Parent activity class names come from the activity_000_classes array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
			R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	/**
	 * Reloads the content ad into the same layout used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(
			this,
			(LinearLayout)
				findViewById(R.id.contentAdLayout)
		);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * SHUFFLE keeps the current icon and uses themeColor; SEQUENTIAL or any other mode shows the
	 * shuffle icon in the dimmer tintColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton view = (ImageButton)
			findViewById(R.id.indicator_shuffle);
		if (view != null) {
			int tintColor = this.themeColor;
			switch (shuffleMode) {
			case SHUFFLE:
				break;

			default:
			case SEQUENTIAL:
				view.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp)
				);
				tintColor = this.tintColor;
				break;
			}

			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Called from fetch callbacks; all dialog work is posted to the main thread, where the
	 * progress dialog is removed, the fields for dialog 2 are filled and the info dialog is shown.
	 */
	private void showTrackInfo(final AudioItem trackItem, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String text = "";
					// An info that is the same object as TrackInfo2.empty() counts as no data,
					// leaving only the item's title and description.
					if ((trackInfo != null) &&
					    (trackInfo != TrackInfo2.empty())
					) {
						String delimiter = System.getProperty(
							"line.separator");

						// With a song title the dialog title becomes the item title, two line
						// breaks, then the song title.
						trackInfoTitle = trackInfo
							.getSongTitle().length() > 0
						                 ? trackItem.title +
						                 delimiter + delimiter +
						                 trackInfo.getSongTitle()
						                 : trackItem.title;

						// Five lines joined by the line separator: online status, current and
						// unique listeners, peak listeners, max listeners and bitrate.
						text = getString(
							(trackInfo.online != 0)
							? R.string.metadata_status_online
							: R.string.metadata_status_offline) + delimiter + getString(
							R.string.metadata_current_listeners,
							trackInfo.currentListeners,
							trackInfo.uniqueListeners) + delimiter + getString(
							R.string.metadata_peak_listeners, trackInfo.peakListeners) + delimiter + getString(
							R.string.metadata_max_listeners, trackInfo.maxListeners) +
						       delimiter + getString(R.string.metadata_bitrate,
						                             trackInfo.bitrate);
					}
					else { trackInfoTitle = trackItem.title; }

					trackInfoShoutcast = text;

					{
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";

						trackInfoDescription =
							trackItem.description;
					}

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(trackItem.url);
				}
			});
		}
	}

	/**
	 * True for a non-null url that differs from the last failed one; for example with lastBadHtml
	 * set to url A, url A gives false and url B gives true.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	// Brings the cache state of every track in line with the cache files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before the task executes, since doInBackground reads all state through it.
		 */
		Audio516168 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Walks every track of the playlist, stopping early when cancelled, and adjusts each cache
		 * record; the result is true when any record was changed.
		 */
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean modified = false;

			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean cachingEnabled = CacheSettings.isAutoCacheEnabled();
				boolean queueAll =
					CacheSettings.isFetchQueuedEnabled();

				boolean isPlayingCurrentPlaylist = false;
				AudioItem currentTrackItem;

				// With a service, the current item decides which track's cache state mirrors the
				// player; when another playlist plays, each track is compared with
				// AudioItem.empty() instead.
				if (activity.audioService != null) {
					isPlayingCurrentPlaylist =
						activity.playlist.isSameAs(activity.audioService.getPlaylist());

					currentTrackItem =
						isPlayingCurrentPlaylist
						? activity.audioService
							.getCurrentItem()
						: AudioItem.empty();

					int trackCount =
						activity.playlist.size();

					for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
						if (isCancelled()) {
							break;
						}

						AudioItem trackItem =
							activity.playlist.getItem(trackIndex);
						if (trackItem != null) {
							String uri =
								trackItem.url;
							boolean isCurrentItem =
								trackItem.isSameTrack(currentTrackItem);

							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem =
									activity.cacheService.getItem(uri);

								// A downloaded record loses its flag when auto caching is off or
								// its cache file name is empty or the file is gone.
								if (cacheItem.downloaded) {
									boolean canUseCache =
										(cachingEnabled &&
										 (activity.cacheService != null) &&
										 (cacheItem.fileName != null) &&
										 (cacheItem.fileName.length() > 0) &&
										 (new File(activity.cacheService.getCachePath(cacheItem.fileName))
											  .exists()));

									if (!canUseCache) {
										activity.cacheService.setDownloaded(
											uri,
											false
										);
										modified = true;
									}
								}
								else if (cacheItem.state ==
								         CacheItem.CacheState.DOWNLOADED
								) {
									boolean canUseCache =
										(cachingEnabled &&
										 (activity.cacheService != null) &&
										 (cacheItem.fileName != null) &&
										 (cacheItem.fileName.length() > 0) &&
										 (new File(activity.cacheService.getCachePath(cacheItem.fileName))
											  .exists()));

									if (canUseCache) {
										activity.cacheService.setDownloaded(
											uri,
											true
										);
									}
									else {
										activity.cacheService.setStatus(
											uri,
											CacheItem.CacheState.NONE
										);
									}

									modified = true;
								}

								CacheItem.CacheState cacheState =
									cacheItem.state;

								// With queued fetching on, a QUEUED cacheable non-live track
								// starts downloading; a PLAYING or STREAMING record on any track
								// other than the one playing becomes STOPPED.
								if (queueAll &&
								    (cacheState ==
								     CacheItem.CacheState.QUEUED)
								) {
									if ((trackItem != null) &&
									    trackItem.isCacheable() &&
									    !trackItem.type.isLiveStream()
									) {
										activity.cacheService.download(trackItem.url);
									}
								}
								else if ((cacheState ==
								          CacheItem.CacheState.PLAYING) ||
								         (cacheState ==
								          CacheItem.CacheState.STREAMING)
								) {
									if (!isPlayingCurrentPlaylist ||
									    !isCurrentItem
									) {
										activity.cacheService.setStatus(
											uri,
											CacheItem.CacheState.STOPPED
										);
										modified =
											true;
									}
								}
							}

							// The current track's state follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped player leaves it
							// alone.
							if (isPlayingCurrentPlaylist &&
							    isCurrentItem
							) {
								if (activity
									    .audioService
									    .isPlaying()) {
									if (activity
										    .audioService
										    .isStreaming()) {
										activity
											.cacheService
											.setStatus(
												uri,
												CacheItem
													.CacheState
													.STREAMING
											);
									}
									else {
										activity
											.cacheService
											.setStatus(
												uri,
												CacheItem
													.CacheState
													.PLAYING
											);
									}

									modified =
										true;
								}
								else if (activity.audioService
									         .isPaused()) {
									activity.cacheService
										.setStatus(
											uri,
											CacheItem.CacheState.PAUSED
										);
									modified =
										true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the file checks run, since there is no player state
					// to mirror.
					int trackCount =
						activity.playlist.size();

					for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
						if (isCancelled()) {
							break;
						}

						AudioItem trackItem =
							activity.playlist.getItem(trackIndex);
						if (trackItem != null) {
							String uri =
								trackItem.url;
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem =
									activity.cacheService.getItem(uri);

								if (cacheItem.downloaded) {
									boolean canUseCache =
										(cachingEnabled &&
										 (activity.cacheService != null) &&
										 (cacheItem.fileName != null) &&
										 (cacheItem.fileName.length() > 0) &&
										 (new File(activity.cacheService.getCachePath(cacheItem.fileName))
											  .exists()));

									if (!canUseCache) {
										activity.cacheService.setDownloaded(
											uri,
											false
										);

										modified = true;
									}
								}
								else if (cacheItem.state ==
								         CacheItem.CacheState.DOWNLOADED
								) {
									boolean canUseCache =
										(cachingEnabled &&
										 (activity.cacheService != null) &&
										 (cacheItem.fileName != null) &&
										 (cacheItem.fileName.length() > 0) &&
										 (new File(activity.cacheService.getCachePath(cacheItem.fileName))
											  .exists()));

									if (canUseCache) {
										activity.cacheService.setDownloaded(
											uri,
											true
										);
									}
									else {
										activity.cacheService.setStatus(
											uri,
											CacheItem.CacheState.NONE
										);
									}

									modified = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(modified);
		}

		/**
		 * Rows are redrawn only when the task was not cancelled and some record changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;
			if (!isCancelled() && modified &&
			    (activity.recyclerView != null)
			) {
				RecyclerView.Adapter adapter = activity
						.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Id 2 fills the info dialog, showing each optional field with its heading and line only when
	 * non-empty; id 3 starts the fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		AudioItem trackItem;
		switch (id) {
		case 2:
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView = (TextView)
					trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text =
						(trackInfoTitle != null) &&
						trackInfoTitle.length() > 0
						? trackInfoTitle
						: getString(
							R.string.track_has_no_title);
					textView.setText(
						text
					);
				}

				{
					View artistHeading =
						trackInfoView.findViewById(R.id.artist_heading);

					View artistLine =
						trackInfoView.findViewById(R.id.artist_line);

					TextView artistField =
						(TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) &&
					    (trackInfoArtist.length() > 0)
					) {
						if (artistHeading != null) {
							artistHeading
								.setVisibility(
									View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine
								.setVisibility(
									View.VISIBLE
								);
						}

						if (artistField != null) {
							artistField.setText(trackInfoArtist);
							artistField.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading
								.setVisibility(
									View.GONE);
						}

						if (artistLine != null) {
							artistLine
								.setVisibility(
									View.GONE);
						}

						if (artistField != null) {
							artistField.setVisibility(View.GONE);
						}
					}
				}

				{
					View albumHeading =
						trackInfoView.findViewById(R.id.album_heading);

					View albumLine =
						trackInfoView.findViewById(R.id.album_line);

					TextView albumField =
						(TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) &&
					    (trackInfoAlbum.length() > 0)
					) {
						if (albumHeading != null) {
							albumHeading
								.setVisibility(
									View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(
								View.VISIBLE);
						}

						if (albumField != null) {
							albumField.setText(
								trackInfoAlbum
							);
							albumField
								.setVisibility(
									View.VISIBLE
								);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading
								.setVisibility(
									View.GONE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(
								View.GONE
							);
						}

						if (albumField != null) {
							albumField
								.setVisibility(
									View.GONE);
						}
					}
				}

				{
					View yearHeading =
						trackInfoView.findViewById(R.id.year_heading);

					View yearLine =
						trackInfoView.findViewById(R.id.year_line);

					TextView yearField =
						(TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) &&
					    (trackInfoYear.length() > 0)
					) {
						if (yearHeading != null) {
							yearHeading
								.setVisibility(
									View.VISIBLE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(
								View.VISIBLE
							);
						}

						if (yearField != null) {
							yearField.setText(
								trackInfoYear
							);
							yearField
								.setVisibility(
									View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading
								.setVisibility(
									View.GONE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(
								View.GONE
							);
						}

						if (yearField != null) {
							yearField.setVisibility(
								View.GONE
							);
						}
					}
				}

				{
					View shoutcastHeading =
						trackInfoView.findViewById(R.id.shoutcast_heading);

					View shoutcastLine =
						trackInfoView.findViewById(R.id.shoutcast_line);

					TextView shoutcastField =
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) &&
					    (trackInfoShoutcast.length() > 0)
					) {
						if (shoutcastHeading != null) {
							shoutcastHeading
								.setVisibility(
									View.VISIBLE
								);
						}

						if (shoutcastLine != null) {
							shoutcastLine
								.setVisibility(
									View.VISIBLE
								);
						}

						if (shoutcastField != null) {
							shoutcastField.setText(
								trackInfoShoutcast
							);
							shoutcastField
								.setVisibility(
									View.VISIBLE
								);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading
								.setVisibility(
									View.GONE);
						}

						if (shoutcastLine != null) {
							shoutcastLine
								.setVisibility(
									View.GONE);
						}

						if (shoutcastField != null) {
							shoutcastField
								.setVisibility(
									View.GONE);
						}
					}
				}

				{
					View descriptionHeading =
						trackInfoView.findViewById(
							R
								.id
								.description_heading);

					View descriptionLine =
						trackInfoView.findViewById(R.id.description_line);

					final TextView descriptionField =
						(TextView)
							trackInfoView.findViewById(
								R.id
									.description_text);
					if ((trackInfoDescription != null) &&
					    (trackInfoDescription.length() > 0)
					) {
						if (descriptionHeading != null) {
							descriptionHeading
								.setVisibility(
									View.VISIBLE
								);
						}

						if (descriptionLine != null) {
							descriptionLine
								.setVisibility(
									View.VISIBLE
								);
						}

						if (descriptionField != null) {
							descriptionField
								.setText(
									trackInfoDescription
								);
							descriptionField
								.setVisibility(
									View.VISIBLE
								);

							final ScrollView scrollView =
								(ScrollView)
									trackInfoView.findViewById(
										R
											.id
											.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has been laid
								// out, when the scroll range exists.
								scrollView.post(
									new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(
												0,
												trackInfoScrollY
											);
										}
									}
								);
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading
								.setVisibility(
									View.GONE);
						}

						if (descriptionLine != null) {
							descriptionLine
								.setVisibility(
									View.GONE);
						}

						if (descriptionField != null) {
							descriptionField
								.setVisibility(
									View.GONE
								);
						}
					}
				}
			}

			break;

		case 3:
			trackItem = pendingTrackItem;
			if (trackItem != null) {
				boolean isStream = trackItem.type.isLiveStream();
				// A live stream is fetched from the network only if its url is not the last failed
				// one; a known failure shows the item's own data at once.
				if (isStream) {
					if (isNewBadHtml(trackItem.url)) {
						pendingTrackItem = trackItem;

						StreamInfo2 callback =
							new StreamInfo2(trackItem);

						TrackInfoFetchTask trackInfoFetcher =
							new TrackInfoFetchTask(
								callback);
						trackInfoTask = trackInfoFetcher;

						trackInfoFetcher.execute(new String[]{trackItem.url});
					}
					else { showTrackInfo(trackItem, TrackInfo2.empty()); }
				}
				else {
					pendingTrackItem = trackItem;

					AssetInfo2 callback = new AssetInfo2(trackItem);
					if (trackItem.isAsset()) {
						AssetInfoTask assetInfoFetcher = new AssetInfoTask(
							callback);
						trackInfoTask =
							assetInfoFetcher;

						try {
							String file =
								trackItem.url;
							String folder =
								(playlist != null)
								? playlist.audioFolder
								: null;
							// With folder "audio" and file "a.mp3" the asset path is
							// "audio/a.mp3"; a null or empty folder uses the file name alone.
							String path = file;
							if ((folder != null) &&
							    !"".equals(folder)
							) {
								path = folder + "/" + file;
							}

							AssetFileDescriptor afd =
								getAssets().openFd(
									path);
							// Kept so cancelling the progress dialog can close the descriptor.
							pendingTrackFd = afd;
							assetInfoFetcher.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;

							pendingTrackItem =
								null;

							if (uiHandler != null) {
								uiHandler.post(
									new UnableToGetTrackInfo
										(trackItem));
							}
						}
					}
					else {
						StreamInfoTask streamInfoFetcher =
							new StreamInfoTask(
								callback);

						trackInfoTask =
							streamInfoFetcher;

						streamInfoFetcher.execute(new String[]{trackItem.url});
					}
				}
			}
			else if (uiHandler != null) {
				// No pending item means nothing to fetch, so the progress dialog is only removed.
				uiHandler.post(new WhatItem());
			}
			break;
		}
	}

	/**
	 * Managed dialogs are created once per id and then only prepared; removeDialog forces a fresh
	 * creation. Id 2 stores its inflated view in trackInfoView for onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		DialogInterface.OnCancelListener onCancelListener;
		DialogInterface.OnClickListener onClickOk;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(Audio516168.this)
				.inflate(
					R.layout.audio_track_info,
					null
				);

			// OK and cancel both clear showingTrackInfo, so a later save no longer restores the
			// dialog.
			onClickOk =
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				};
			onCancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
			dialog = new android.support.v7.app.AlertDialog
				.Builder(Audio516168.this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, onClickOk)
				.setOnCancelListener(onCancelListener)
				.create();
			break;

		case 3:
			ProgressDialog progressDialog =
				new ProgressDialog(
					this);
			progressDialog.setMessage(
				getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
				new DialogInterface
					.OnCancelListener() {
					@Override
					public final void onCancel(
						DialogInterface
							dialog) {
						// Cancelling the progress dialog cancels the fetch, closes any open asset
						// descriptor and clears the pending state; with no fetch running it does
						// nothing.
						if (trackInfoTask !=
						    null) {
							trackInfoTask
								.cancel(
									true
								);
							if (pendingTrackFd != null) {
								try {
									pendingTrackFd.close();
								}
								catch (IOException e) {
									// already closed
								}
								pendingTrackFd = null;
							}
							trackInfoTask =
								null;

							pendingTrackItem =
								null;

							removeDialog(3);
						}
					}
				}
			);
			dialog = progressDialog;
			break;

		default:
			dialog =
				super.onCreateDialog(
					id);
		}
		return dialog;
	}

	/**
	 * Receives asset metadata and shows it; the fetch state is cleared at once and the views are
	 * filled on the main thread.
	 */
	public class AssetInfo2
		implements TrackInfoTask.Listener {
		AudioItem trackItem;

		public AssetInfo2(AudioItem trackItem) {
			this.trackItem = trackItem;
		}

		@Override
		public final void onTrackInfoReady(
			final TrackInfo2 info) {
			final String title = info.title, artist = info.artist, album = info.album, year = info.year;
			trackInfoTask = null;
			pendingTrackItem = null;

			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					// An empty or missing metadata title falls back to the item's own title.
					trackInfoTitle = (title != null) && (title.length() > 0)
					                 ? title
					                 : trackItem.title;
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoShoutcast = "";
					trackInfoDescription = trackItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}

		// A failed read shows the item's own data.
		@Override
		public final void onTrackInfoFailed() {
			onTrackInfoReady(TrackInfo2.empty());
		}
	}

	/**
	 * Receives stream metadata; a failure records the url in lastBadHtml so the next request for
	 * the same stream skips the network.
	 */
	public class StreamInfo2
		implements TrackInfoTask.Listener {
		AudioItem trackItem;

		public StreamInfo2(AudioItem trackItem) {
			this.trackItem = trackItem;
		}

		@Override
		public final void onTrackInfoReady(final TrackInfo2 trackInfo) {
			showTrackInfo(trackItem, trackInfo);
		}

		@Override
		public final void onTrackInfoFailed() {
			lastBadHtml = trackItem.url;
			showTrackInfo(trackItem, TrackInfo2.empty());
		}
	}

	/**
	 * Posted when an asset cannot be opened; shows the dialog with the item's own data.
	 */
	public class UnableToGetTrackInfo
		implements Runnable {
		AudioItem trackItem;

		public UnableToGetTrackInfo(AudioItem trackItem) {
			this.trackItem = trackItem;
		}

		@Override
		public final void run() {
			showTrackInfo(trackItem, TrackInfo2.empty());
		}
	}

	/**
	 * Removes the progress dialog when no item was pending.
	 */
	public class WhatItem
		implements Runnable {
		@Override
		public final void run() {
			removeDialog(3);
		}
	}

	/**
	 * Builds "title (artist, album, year)" from only the parts present. For example, title "Song",
	 * artist "Band" and year "1999" give "Song (Band, 1999)". A url item has its uri appended, and
	 * an item without a title uses the uri alone. A non-empty result is wrapped in the listening_to
	 * string; an empty one stays empty.
	 */
	private String describeItem(AudioItem trackItem) {
		String text = "";
		if (trackItem != null) {
			String itemTitle = trackItem.title;
			if ((itemTitle != null) && (itemTitle.length() > 0)) {
				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.year;

				boolean hasArtist = (artist != null) &&
				                    (artist.length() > 0);
				boolean hasAlbum = (album != null) &&
				                   (album.length() > 0);
				boolean hasYear = (year != null) &&
				                  (year.length() > 0);

				String trackDescription = itemTitle;
				// With only an album, title "Song" and album "LP" give "Song (LP)"; without
				// artist, album and year the title stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					trackDescription += " (";
					if (hasArtist) {
						trackDescription += artist;

						if (hasAlbum) {
							trackDescription += (", " + album);

							if (hasYear) {
								trackDescription += (", " + year);
							}
						}
						else if (hasYear) {
							trackDescription += (", " + year);
						}
					}
					else if (hasAlbum) {
						trackDescription += album;

						if (hasYear) {
							trackDescription += (", " + year);
						}
					}
					else if (hasYear) {
						trackDescription += year;
					}
					trackDescription += ")";
				}
				text = trackDescription;
				// The url is appended only to a non-empty title description, separated by one
				// space.
				if (trackItem.hasWebUrl() &&
				    (text.length() > 0)
				) {
					text += (" " + trackItem.url);
				}
			}
			else {
				String uri = trackItem.url;
				if ((uri != null) && (uri.length() > 0)) {
					text = trackItem.url;
				}
			}
		}
		// An item with neither title nor url, or a null item, gives an empty string, which callers
		// replace with their own fallback text.
		if (text.length() == 0) {
			return "";
		}

		String eventLabel = getString(
			R.string.listening_to,
			text
		);

		return eventLabel;
	}
}
