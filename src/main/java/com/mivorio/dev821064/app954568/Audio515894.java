/*
 * Shows a track list whose controls drive a bound AudioService, and lets a track be set as
 * ringtone, notification or alarm sound, shared, shown with its details, or handled through the
 * audio cache. The playlist is either built directly from resource arrays or loaded, expanded and
 * saved by Audio515894_PlaylistManager, whose local broadcasts replace the client playlist and
 * push it to the service. onStart binds the playback and cache services and registers three
 * receivers, and onStop saves, unbinds and unregisters, so code running between them must allow a
 * null service. Shuffle and repeat modes live in shared preferences and are mirrored onto both
 * playlists.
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
 * Displays a list of audio tracks with shuffle mode, repeat mode, and the option to set tracks as ringer tone, notification sound,
 * or alarm sound.
 */
public class Audio515894 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean sEnabled = true;
	/**
	 * Static, so every instance shares it; isParentReachable asks it whether the parent activity
	 * can be reached.
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

	/**
	 * Created on the thread that constructs the activity, which is the main thread, so runnables
	 * posted from showTrackInfo and onPrepareDialog run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Last text passed to setTrackTitle. It is saved in onSaveInstanceState and compared with the
	 * no_track string to decide whether the title may be replaced or cleared.
	 */
	private String statusText;
	/**
	 * Background for the controls panel, kept only after a real swatch color arrives in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;

	// Tint for player controls in ARGB format.
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Both tints start as white with alpha 0xDF (223 of 255) until applyToolbarTint derives them;
	 * inactiveColor marks shuffle and repeat indicators whose mode is off.
	 */
	private int inactiveColor = 0xDFFFFFFF;

	// Controls.
	private MenuItem refreshItem;
	/**
	 * Holds a PlaylistAdapter; playTrack reads items from it by index, and many paths call
	 * notifyDataSetChanged on it after playlist, playback or cache changes.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Options.
	private boolean ringtoneMenuEnabled = true;
	/**
	 * These flags gate both the entries added in onPlaylistItemContextMenu and their handling in
	 * onContextItemSelected; share is off by default, so group 4 is neither added nor acted on.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = false;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the options menu entirely.
	 */
	private boolean shareOnToolbar = false;

	/**
	 * Stays -1 until onCreate fills it from AppInfo; share texts use it to name the app when
	 * nothing better is available.
	 */
	int appId = -1;

	// Support for setting items as ringtone, notification sound, or alarm sound.
	private int pendingRingtoneType = -1;
	/**
	 * A value of -1 in either field means no request is pending. Together they carry the chosen
	 * type code (1 ringtone, 2 notification, 3 alarm) and the playlist index across the confirm
	 * dialogs, the system permission request and the write-settings screen.
	 */
	private int pendingItemIndex = -1;
	/**
	 * When true, track 0 starts once both playlist and service are available; it is cleared after
	 * it has been acted on so reconnects do not restart playback.
	 */
	private boolean autoPlayFirst;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable.
	 */
	private boolean refreshActionNeeded;
	/**
	 * Records a progress request made before the menu existed; see collapseRefreshView.
	 */
	private boolean refreshProgressPending;
	private boolean titleBlinkOn = false;
	/**
	 * Each tick flips the current-time view; titleBlinkOn holds the visibility to apply on the
	 * next tick, so two ticks make one visible and invisible cycle. The null check covers ticks
	 * before setCurrentTime has looked the view up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleBlinkOn ? TextView.VISIBLE : TextView.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Collapses the refresh item's action view, ending the progress display, and drops any pending
	 * progress request so onCreateOptionsMenu does not start it again.
	 */
	private void expandRefreshView() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshProgressPending = false;
	}

	/**
	 * Expands the refresh item's action view to show progress. Before onCreateOptionsMenu has
	 * stored refreshItem, the request is kept in refreshProgressPending and replayed when the menu
	 * is built.
	 */
	private void collapseRefreshView() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	// Playlist properties and playlist source information.
	private Playlist playlist;
	/**
	 * True when the track resources need expansion by the playlist manager; saved across
	 * recreation and checked before saving in onStop and before reloading in onRestart.
	 */
	private boolean playlistExpandable;
	// Handling for the audio cache.
	private CacheSession cacheSession;
	/**
	 * Non-null only after cacheConnection connects; cache actions fall back to starting
	 * AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Set from the return value of bindService in onStart, before the connection callback runs,
	 * and changed again by the callbacks and onStop.
	 */
	private boolean cacheServiceBound;
	private TrackCacheTask trackCacheTask;

	// Player type from the podcast preferences.
	private PlayerType playerType = PlayerType.STREAM;

	// Display rotation at creation.
	private int initialRotation = -1;

	// Handle toasts.
	private Toast toast = null;

	// Set when the instance is retained across a configuration change.
	private boolean retained;

	// Audio service binding.
	private boolean serviceBound = false;
	/**
	 * Set whenever a bind is requested and cleared only in onStop; onStart checks both flags so a
	 * second bind is not issued while one is pending, and onStop unbinds in either state.
	 */
	private boolean serviceBinding = false;
	/**
	 * Takes the service instance from the binder, then aligns client and service playlists and
	 * runs any requested auto play. A disconnect only clears serviceBound, and audioService keeps
	 * its last value.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The steps below check audioService for null after this cast, since the reference may
			// yield null.
			audioService = (AudioService) ((ServiceBinder) binder).reference.get();
			serviceBound = true;

			// Initialize the state of playing/paused.
			refreshControls();

			if (audioService != null) {
				// If playlist was paused, show in the UI.
				if (isPlayingCurrentPlaylist()) {
					// A paused session of this same playlist restarts the blink, so the paused
					// state is visible right after reconnecting.
					AudioService.PlaybackState serviceState = audioService.getPlaybackState();
					if (serviceState == AudioService.PlaybackState.Paused) {
						// Start title blinking.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			// Sync the clients playlist with the service.
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// Three cases: the service holds the same non-empty playlist, so the client
					// adopts the service's instance and shares its current index; the service has
					// no or an empty playlist, so it receives the client's; the service holds a
					// different playlist, which is left as it is.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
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
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
					}

					// An explicit track from the launching intent wins over autoPlayFirst; both
					// are cleared so a later reconnect does not replay them.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
					} else if (autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private AudioService audioService;
	/**
	 * Connects the cache service used by the row menu actions and TrackCacheTask; a disconnect
	 * clears the bound flag and cacheSession, while audioCacheService keeps its last value.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio515894_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	// Receivers for broadcasts.
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; read only on a fresh
	 * start and reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Lowercases the prefix and appends the suffix, giving audio_event.
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Starts the playlist manager's LOAD action for the saved JSON file; the result returns as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, which expands the
	 * playlist when loading fails.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent("com.mivorio.dev821064.app954568.Audio515894.PlaylistManager.action.LOAD", null, this,
				Audio515894_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515894_playlist.json");
		loadIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; the
	 * cancel listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the request first so it survives the asynchronous permission flow. The type code
	 * doubles as the permission request code, which onRequestPermissionsResult maps back to a
	 * RingtoneManager type; for example a notification request uses code 2 and ends in
	 * setAsRingtone with TYPE_NOTIFICATION.
	 */
	private void checkPermissionAndSetRingtone(int ringtoneType, int itemIndex) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(Audio515894.this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
				PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, permission is requested only after the user confirms; the
			// negative button, any other button and cancelling all clear the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio515894.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel.
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Ask for permission.
								ActivityCompat.requestPermissions(Audio515894.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
								break;
							default:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancel.
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Audio515894.this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
			}
		} else {
			// With the permission already granted, the request runs at once and the pending state
			// is cleared; a code other than 1, 2 or 3 falls through without action.
			switch (ringtoneType) {
				case 1: // Ringtone.
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2: // Notification.
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3: // Alarm.
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the SetRingtoneService to set a playlist item as ringtone, notification sound or alarm sound.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType) {
		// Checks run in order: external storage mounted, playlist present, index valid with an
		// item, not a live stream, and for ringtones a phone radio. Each failure shows its own
		// toast and stops.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// isNonGsmPhone is false only when the telephony service reports
					// PHONE_TYPE_NONE, so a ringtone is refused on a device without a phone radio
					// while notification and alarm sounds proceed.
					if (!isNonGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The item, the playlist's audio folder and the RingtoneManager type go to
					// SetRingtoneService; its RINGTONE_SET or ERROR broadcast reaches
					// SetRingtoneReceiver.
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					ringtoneIntent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Initiates expansion of the playlist.
	 */
	private void expandPlaylist() {
		// Hands the manager a playlist descriptor with prefix, modes and owner class, then starts
		// it with the four resource arrays to expand from and asks for a save afterwards. Progress
		// shows on the refresh item until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
		// expandRefreshView.
		Intent expandIntent = new Intent("com.mivorio.dev821064.app954568.Audio515894.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio515894_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.prefix = "Audio515894/playlist_954568_821064_515894";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio515894_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		expandIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio515894_track_files);
		expandIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio515894_track_titles);
		expandIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio515894_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio515894_track_types);
		expandIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515894_playlist.json");
		expandIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		collapseRefreshView();
	}

	/**
	 * Shows the playlist in the list, restores the scroll position and starts a requested auto play.
	 */
	private void refreshPlaylistView() {
		// Returns early when the list view is missing. The first call creates the adapter; later
		// calls only swap its playlist.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515894));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The scroll position comes from the activity-private preferences written by
		// savePreferences and defaults to the top row.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto play needs both playlist and service. Because && binds tighter than ||, playback
		// starts when the service is stopped, or when it is paused on a different playlist; a
		// service paused on this same playlist keeps its paused track. Example: a stopped service
		// with autoPlayTrack 3 plays track 3, then autoPlayTrack becomes -1.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without an explicit track, track 0 is played only when autoPlayFirst is set;
				// otherwise the method returns before clearing anything.
				if (!autoPlayFirst) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Sets visibility for the play and pause buttons based on the state of the audio server's player.
	 */
	private void setPlayPauseVisibility(boolean playingV) {
		// Shows one of the two buttons: pause only when playingV is true and the service holds
		// this playlist, play in every other case. References are looked up on first use because
		// the buttons come from the inflated stub.
		if (playingV && isPlayingCurrentPlaylist()) {
			// Should show the pause button.
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(ImageButton.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(ImageButton.VISIBLE);
			}
		} else {
			// Should show the play button.
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(ImageButton.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(ImageButton.GONE);
			}
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so later comparisons and
	 * saved state still see the latest text.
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
	 * This and setTotalTime look their views up on first use and keep them; onStop does not clear
	 * these two references.
	 */
	private void setCurrentTime(String timeString) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeString);
		}
	}

	/**
	 * Forces the time view visible after stopping, since the timer may have stopped on an
	 * invisible tick; does nothing until the view has been looked up.
	 */
	private void stopTitleBlink() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(TextView.VISIBLE);
		}
	}

	/**
	 * The item whose info dialog is pending; parcelled as GettingTrackInfo so a recreated activity
	 * knows a lookup was running, and cleared when results are shown or the lookup is cancelled.
	 */
	AudioItem pendingItem;

	/**
	 * The name of the preferences database for the activity.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev821064.app954568.AudioActivity";
	/**
	 * The name of the playlist preference.
	 */
	private static final String PLAYLIST_KEY = "PLAYLIST_MODE";
	/**
	 * The name of the repeat preference.
	 */
	private static final String REPEAT_KEY = "REPEAT_MODE";

	/**
	 * Named preferences for the shuffle and repeat modes, separate from the activity-private
	 * getPreferences file that holds scroll position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reads the repeat preference.
	 *
	 * @return the current repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Reads the stored mode name, defaulting to OFF. Enum.valueOf throws
		// IllegalArgumentException for a name that is no constant, so only names written by
		// setRepeatMode belong under REPEAT_KEY; the fallback chain below runs only when no
		// preferences object is returned.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_KEY, Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			// Note! We should never get here.
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Reads the shuffle preference.
	 *
	 * @return the current shuffle mode
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same scheme as getRepeatMode, with SEQUENTIAL as default; only names written by
		// setShuffleMode belong under PLAYLIST_KEY.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			// Note! We should never get here.
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Updates the client playlist, the service playlist, the icon, the stored preference and the
	 * optional toast, in that order. Switching to SHUFFLE reorders the client playlist, and the
	 * service playlist is reshuffled only when sharesOrderWith reports it does not share the
	 * client's order. Switching to SEQUENTIAL only changes the mode fields.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String notification) {
		// Set the mode on the client playlist.
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Set the mode on the service playlist.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shouldShuffle = true;
				if (playlist != null) {
					shouldShuffle = !servicePlaylist.sharesOrderWith(playlist);
				}
				if (shouldShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Write the preference.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_KEY, mode.name());
				// commit writes synchronously, so a getShuffleMode call right afterwards already
				// returns the new mode.
				editor.commit();
			}
		}

		if (notification != null && notification.length() > 0) {
			showToast(notification);
		}
	}

	/**
	 * Unlike shuffle, repeat is handed to the service through setRepeatMode rather than set on its
	 * playlist object; the icon and preference then follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String notification) {
		// Set the mode on the service playlist.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// Set the mode on the client playlist.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Write the preference.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_KEY, mode.name());
				editor.commit();
			}
		}

		if (notification != null && notification.length() > 0) {
			showToast(notification);
		}
	}

	/**
	 * True only when the service is connected and its playlist isSameAs the client playlist; most
	 * control updates and service broadcasts are ignored otherwise.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playingCurrentPlaylist = (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
		return playingCurrentPlaylist;
	}

	/**
	 * Settings.System.canWrite exists from API 23; on earlier versions the write-settings
	 * permission is granted at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Audio515894.this);
		} else {
			return true;
		}
	}

	/**
	 * Returns true when the telephony service is absent or reports any phone type other than
	 * PHONE_TYPE_NONE, that is, on a device with a phone radio of any kind.
	 */
	private boolean isNonGsmPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks whether a cached file exists for the given cache file name.
	 */
	private boolean cachedFileExists(String fileName) {
		// False for a missing cache service or a null or empty name; otherwise checks for a file
		// at the cache path the service gives for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * After confirmation, opens the system screen for modifying settings for this package with
	 * request code 50; onActivityResult for code 50 re-checks canWriteSettings and resumes the
	 * stored request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;

		// Ask the user to allow this app to modify the system settings.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel.
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Turn on the privilege for this app.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev821064.app954568"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancel.
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Loads the content ad into contentAdLayout after the base class's delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A color of -1 means no swatch; the controls panel keeps its background, while the text color
	 * still goes to applyToolbarTint, where -1 selects the theme default.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// Save the toolbar color for the music controller panel.
		if (color != -1) {
			toolbarColor = color;

			// Set the background color for the music controls panel.
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTint(textColor);
	}


	/**
	 * Inflates the controls stub and wires the buttons, sets up the list, restores saved state,
	 * then decides how the playlist is obtained; playback waits for onStart to bind the service.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the instance of LocalBroadcastManager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio515894_activity_title);

		// Set up music controller handling.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// Inflating replaces the stub with the music_controls layout, so the button lookups
			// below find the inflated views; an inflated ID of -1 (View.NO_ID) keeps the root ID
			// from the layout.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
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

		// Get a handle for controlling the RecyclerView in the layout.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Improve performance if you know that changes in content do not change the layout size (true if each item is the same size).
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1) {
			appId = AppInfo.getAppNameResId(this);
		}

		// Retrieve instance specific data.
		boolean gettingTrackInfo = false;
		// Restores the info dialog data, status text and refresh flags written by
		// onSaveInstanceState; the keys must match those used there exactly.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A parcelled pending item means an info lookup was running, which later shortens the
			// playlist load's maximum age to 0.
			if (pendingItem != null) {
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
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restore the refresh state.
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check parameters which might request a specific track to play after loading.
		Intent intent = getIntent();
		// The auto play extra is read only on a fresh start; after recreation the track is not
		// replayed.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// If the playlist manager is idle, expandability picks the path: a non-expandable playlist
		// is built here from the resource arrays and shown at once, while an expandable one
		// enables the refresh item and loads the saved JSON. If the manager is busy, its broadcast
		// delivers the playlist later.
		if (!Audio515894_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check whether the playlist needs expanding.
			playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio515894_track_types, R.array.Audio515894_track_files);
			if (!playlistExpandable) {
				// Define a playlist from scratch.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.prefix = "Audio515894/playlist_954568_821064_515894";
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio515894_track_files,
						R.array.Audio515894_track_titles, R.array.Audio515894_track_descriptions, R.array.Audio515894_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();

				refreshPlaylistView();
			} else {
				refreshActionNeeded = true;

				// Load the saved playlist; a copy up to a day old is accepted unless track info is being shown.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 1000L * 60 * 60 * 24 : 0L);
			}
		} else {
			// After recreation the restored flags are kept; only a fresh start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio515894_track_types, R.array.Audio515894_track_files);
				refreshActionNeeded = playlistExpandable;
			}

			// Show the refresh progress while the playlist manager is expanding.
			if (Audio515894_PlaylistManager.isExpanding(this)) {
				collapseRefreshView();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Load and display the content advertisement.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the display rotation.
		WindowManager windowService = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowService.getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}

		// -1 asks applyToolbarTint for the contrast color of the toolbar theme.
		applyToolbarTint(-1);
	}

	/**
	 * Code 50 is the write-settings screen started by requestWriteSettingsPermission. If writing
	 * is now allowed and a request is stored, it continues to the storage permission step;
	 * otherwise the request is dropped. Every code also reaches the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
					checkPermissionAndSetRingtone(pendingRingtoneType, pendingItemIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1, 2 and 3 are the type codes from checkPermissionAndSetRingtone. A denied or
	 * empty result does nothing, and the pending request is cleared in every case, including codes
	 * passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Cancels a running track info task and drops the references to it, to the pending item and to
	 * the service before the base class tears down.
	 */
	@Override
	protected void onDestroy() {
		// Cancel a running track info task.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Only expandable playlists are refreshed on return. The manager's stored status picks the
	 * step: EXPANDED expands again, SAVED reloads with a maximum age of 86,400,000 ms (1000 × 60 ×
	 * 60 × 24, one day), and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus expanderStatus = Audio515894_PlaylistManager.readStatus(this);
			if (expanderStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (expanderStatus == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60 * 60 * 24);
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
	 * retained is set when the instance is kept across a configuration change and reset in
	 * onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * TrackInfoScrollY is written only while the info dialog shows and has a scroll view; onCreate
	 * then defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outB) {
		super.onSaveInstanceState(outB);

		// Reference to track info task if active.
		if (pendingItem != null) {
			outB.putParcelable("GettingTrackInfo", pendingItem);
		}
		outB.putString("LastBad7Html", lastBadHtml);
		outB.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outB.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outB.putString("TrackInfoTitle", trackInfoTitle);
		outB.putString("TrackInfoAlbum", trackInfoAlbum);
		outB.putString("TrackInfoArtist", trackInfoArtist);
		outB.putString("TrackInfoYear", trackInfoYear);
		outB.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outB.putString("TrackInfoDescription", trackInfoDescription);

		// Save the state of the refresh action.
		outB.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outB.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outB.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outB.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service unless it is bound or a bind is pending, binds the cache service,
	 * registers the three local receivers and refreshes the controls; onStop reverses each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the service only if it is not already bound.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playIntent = new Intent("com.mivorio.dev821064.app954568.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound alongside, so the cache actions of the row menu reach it.
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Create the broadcast receivers.
		if (audioServiceReceiver == null) {
			// The filter lists every action AudioServiceReceiver handles; LocalBroadcastManager
			// delivers only broadcasts sent inside this app, and a receiver is registered once per
			// start because onStop nulls it.
			IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev821064.app954568.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev821064.app954568.Audio515894.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev821064.app954568.Audio515894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev821064.app954568.Audio515894.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev821064.app954568.Audio515894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev821064.app954568.Audio515894.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refresh the player controls.
		refreshControls();
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePreferences();

		retained = false;
	}

	/**
	 * Writes the first fully visible row, the current track index and the player state name to
	 * activity-private preferences; an empty list yields NO_POSITION, stored as 0. Nothing is
	 * written before layoutManager exists.
	 */
	private void savePreferences() {
		// Save the manual scroll position.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// findFirstCompletelyVisibleItemPosition() will return RecyclerView.NO_POSITION in the case of an empty list.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			// Save the index and player state to the preferences.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds both services, unregisters the receivers and resets views. Clearing
	 * seekBar also ends the progressUpdater loop at its next tick, since it reposts only while
	 * seekBar is set.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist.
		if (playlistExpandable && !Audio515894_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (trackCacheTask != null) {
			trackCacheTask.cancel(true);
			trackCacheTask = null;
		}

		// Unbinding also covers a bind that is still pending, which onStart flagged through
		// serviceBinding.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Unregister the broadcast receivers.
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

		// Stop the title blink.
		stopTitleBlink();

		// Drop cached view references.
		trackTitleView = null;
		seekBar = null;

		// Reset the refresh action view.
		expandRefreshView();
	}

	@Override
	protected void onUserLeaveHint() {
		// Do nothing when the user hits home or
		// otherwise hides the app.
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio515894_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		// Show the toolbar - home and up features may not be enabled. Check isParentReachable() to
		// determine this.
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Inflates the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem shareItem;
		// With shareOnToolbar the share item is pinned to the toolbar with its icon; otherwise it
		// is removed.
		if (shareOnToolbar) {
			shareItem = menu.findItem(R.id.share);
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

		// Keep the refresh item and show its progress if a refresh is pending.
		if (refreshActionNeeded) {
			// refreshItem is kept here because collapseRefreshView and expandRefreshView need it,
			// and a progress request made earlier is replayed now. Without the refresh action the
			// item is removed and the reference cleared, so later progress calls only set the
			// pending flag.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				collapseRefreshView();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Applies the tint color to icons and text.
	 */
	private void applyToolbarTint(int color) {
		// A color of -1 means no swatch: the active tint becomes the contrast color of the toolbar
		// theme, or stays as it was when the theme attribute does not resolve. The inactive tint
		// blends the theme color with the active tint; shuffle and repeat indicators get the
		// inactive tint and the other controls and texts the active one.
		if (color != -1) {
			activeColor = color;
		} else {
			// No color - use the theme default.
			int toolbarColorThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarColorThemeId != 0) {
				activeColor = ThemeUtils.contrastColor(ThemeUtils.getThemeColor(this, toolbarColorThemeId));
			}
		}

		// Derive the tint for inactive icons from the toolbar theme.
		inactiveColor = activeColor;
		int toolbarColorThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarColorThemeId != 0) {
			inactiveColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, toolbarColorThemeId), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Each time the menu opens, checks the submenu entry matching the stored modes: SEQUENTIAL
	 * maps to shuffle_mode_off and any other shuffle mode to shuffle_mode_on; repeat maps
	 * ONE_TRACK to single, ALL_TRACKS to all, and anything else to off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the correct checked item for shuffle and repeat modes.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode currentMode = getShuffleMode();
				int itemId = (currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode currentMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (currentMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle toolbar item clicks.
		boolean handled = false;
		// Repeat entries count as handled only when a playlist exists; otherwise, like any unknown
		// id, they go to the base class.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(Audio515894.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh: {
				// Save scroll position.
				savePreferences();
				// Expand the playlist.
				expandPlaylist();

				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// Stop is sent to the service as an intent with its own stop action rather than as a
			// direct call.
			case R.id.stop: {
				// Stop the playing item.
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				// Set the mode on the client and service.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				// Set the mode on the client and service.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = true;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.share: {
				String shareText = "";

				// With a prepared service the text is the now-playing text, unless it reads
				// no_track, plus the current item's web URL; otherwise the described current
				// playlist item; if still empty, the app name. Example: now playing Song with web
				// URL u gives the listening_to text for Song, a space, then u.
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.hasWebUrl()) {
						String url = item1.url;
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += url;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem item1 = playlist.getCurrentItem();
						shareText = describeNowPlaying(item1);
					}
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(Audio515894.this, appId));
				}
				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);

				handled = true;
				break;
			}
		}
		if (!handled) {
			return super.onOptionsItemSelected(item) ? true : false;
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			// Play pushes the client playlist to the service and starts the playlist's current
			// index, or 0 when there is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Ensure the service has the current playlist.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					// Send command to service.
					Intent whatIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int targetIndex = 0;
					if (playlist != null) {
						targetIndex = playlist.getCurrentIndex();
					}
					whatIntent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", targetIndex);
					whatIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
					startService(whatIntent);

					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					// Send command to service.
					Intent whatIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(whatIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					// Send command to service.
					Intent whatIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(whatIntent);
				}
			} else if (viewId == R.id.prev) {
				// When the service holds this playlist the command goes to it; otherwise only the
				// client playlist moves and the list redraws, without starting playback. Next
				// works the same way.
				if (isPlayingCurrentPlaylist()) {
					// Send command to service.
					Intent whatIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(whatIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio515894.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					// Send command to service.
					Intent whatIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(whatIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio515894.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
				// back to SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					// Set the mode on the client and the server.
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					// Set the mode on the client and the server.
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
				// confirming the new mode with a toast.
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
				}
			}
		}
	}


	/**
	 * Reuses one Toast, so a new message replaces the text of the one already shown instead of
	 * queuing another.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio515894.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * SHUFFLE gets the active tint; every other mode resets the drawable and gets the inactive
	 * tint, both as last set by applyToolbarTint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			} else if (mode == Playlist.ShuffleMode.SHUFFLE) {
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			} else {
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both with
	 * the active tint; OFF and any other mode get the plain drawable with the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					// Use the normal color filter.
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Plays the clicked track.
	 */
	@Override
	public final void onPlaylistItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the context menu for a playlist item.
	 */
	@Override
	public final void onPlaylistItemContextMenu(ContextMenu menu, int index) {
		// Entries for track info, ringtone, notification sound, alarm sound and sharing.
		if (playlist != null && playlist.isValidIndex(index)) {
			// Each entry uses the playlist index as item id and the action as group id: 6 track
			// info, 1 ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected reads them
			// back the same way. Nothing is added for an invalid index.
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add entries for ringtone, notification sound, and alarm sound.
			if (ringtoneMenuEnabled && isNonGsmPhone()) {
				// The ringtone entry appears only on devices with a phone radio, matching the
				// refusal in setAsRingtone.
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			// Add an entry for sharing.
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id carries the playlist index and the group id the action. A case that breaks
	 * reaches the return true after the switch, so the item counts as handled even when nothing
	 * was done; only unknown groups and an id of -1 reach the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Get the index from the itemId.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				// Groups 1 to 3 pass their own number as the type code; without write-settings
				// permission the request first goes through the settings screen.
				case 1: {
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSetRingtone(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
						return true;
					}
					break;
				}
				case 2: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSetRingtone(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
						return true;
					}
					break;
				}
				case 3: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSetRingtone(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
						return true;
					}
					break;
				}
				case 4: {
					if (shareMenuEnabled) {
						// Share a summary of the track.
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(index);
							if (playlistItem != null) {
								String shareText = describeNowPlaying(playlistItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppInfo.getAppName(Audio515894.this, appId));
								}
								sendIntent = new Intent(android.content.Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(Audio515894.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio515894.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
							return true;
						}
					}
					break;
				}
				// Stores the item and shows progress dialog 3; onPrepareDialog starts the lookup
				// for pendingItem, and showTrackInfo replaces the progress with dialog 2.
				case 6: {
					// View information about the track.
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(index);
						if (playlistItem != null) {
							playlistItem.type.isLiveStream();
							pendingItem = playlistItem;
							showDialog(3);
						}
					}
					break;
				}
				// Builds a PLAY intent for this index and playlist, with a pending LOAD intent for
				// the saved playlist, wraps it in a PendingIntent and hands it to the cache
				// service so playback starts once the download ends. Live streams and items that
				// are not cacheable are skipped.
				case 11: {
					// Download the track and start playback once it is cached.
					if (playlist != null) {
						AudioItem playItem = playlist.getItem(index);
						if (playItem != null && playItem.isCacheable() && !playItem.type.isLiveStream()) {
							int notificationId = IdGenerator.next();
							String trackPath = playItem.url;
							Playlist onPlaylist = playlist;
							String title = playItem.title;
							Intent playIntent = new Intent("com.mivorio.dev821064.app954568.audio.action.PLAY", null, this,
									AudioService.class);
							playIntent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
							if (onPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_ID", onPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX",
									Audio515894_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev821064.app954568.extra.TITLE", title);
							}
							Intent playlistIntent = Audio515894_PlaylistManager.createLoadIntent(this, "Audio515894_playlist.json");
							playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
							// A fresh request code per call keeps PendingIntent.getService from
							// returning an earlier pending intent that matches and carries old
							// extras.
							PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
							if (pendingIntent != null) {
								// The cache service starts playback through the pending intent once the download is done.
								if (audioCacheService != null) {
									audioCacheService.download(trackPath, false, true, pendingIntent);
								} else {
									// Start the cache service with a download request.
									Intent downloadIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", trackPath);
									downloadIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}

								eventName();
								getActivityTitleForAnalytics();
								return true;
							} else {
								Toast.makeText(Audio515894.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;
				}
				// Same checks as group 11 but downloads without auto play; without a bound service
				// the DOWNLOAD action is sent with AUTOPLAY false.
				case 12: {
					// Download the track.
					if (playlist != null) {
						AudioItem playItem = playlist.getItem(index);
						if (playItem != null && playItem.isCacheable() && !playItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(playItem.url);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								String uri = playItem.url;
								downloadIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", uri);
								downloadIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							return true;
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; without it the case breaks and still
				// counts as handled.
				case 13: {
					// Cancel a download of a track.
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem playItem = playlist.getItem(index);
							if (playItem != null) {
								audioCacheService.cancelDownload(playItem.url);
								return true;
							}
						}
					}
					break;
				}
				// Both groups play the selected track directly.
				case 14:
				case 15: {
					playTrack(index);

					eventName();
					getActivityTitleForAnalytics();
					return true;
				}
				// Pause here, and stop in group 17, act only when the chosen row is the current
				// track of the playlist the service holds; other rows do nothing.
				case 16: {
					// Pause playback of a track.
					if (audioService != null) {
						if (playlist != null) {
							// Check if the selected track item is the current playlist track the service is playing or paused.
							boolean isCurrent = false;
							Playlist servicePlaylist = audioService.getPlaylist();
							if (playlist.isSameAs(servicePlaylist)) {
								if (playlist.isCurrentIndex(index)) {
									isCurrent = true;
								}
							}
							if (isCurrent) {
								audioService.resumePosition = 0;
								audioService.setContinuePlayback(false);
								// Pause the receiving service.
								Intent srvIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(srvIntent);
								return true;
							}
						}
					}
					break;
				}
				case 17: {
					// Stop playback of a track.
					if (audioService != null) {
						if (playlist != null) {
							// Check if the selected track item is the current playlist track the service is playing or paused.
							boolean isCurrent = false;
							Playlist servicePlaylist = audioService.getPlaylist();
							if (playlist.isSameAs(servicePlaylist)) {
								if (playlist.isCurrentIndex(index)) {
									isCurrent = true;
								}
							}
							if (isCurrent) {
								audioService.resumePosition = 0;
								audioService.setContinuePlayback(false);
								// Stop the receiving service.
								Intent srvIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(srvIntent);
								return true;
							}
						}
					}
					break;
				}
				// For the current track the service seeks to 0 and the stored progress is reset;
				// other tracks only have their stored progress reset, which needs the cache
				// service. The list redraws when anything changed.
				case 18: {
					// Reset the playback position of a track; the current track is also rewound.
					if (audioService != null && playlist != null) {
						boolean updated = false;
						boolean isCurrent = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.isSameAs(servicePlaylist)) {
							if (playlist.isCurrentIndex(index)) {
								isCurrent = true;
							}
						}
						if (isCurrent) {
							audioService.resumePosition = 0;
							audioService.setContinuePlayback(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemKey(index), 0);
							}
							updated = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemKey(index), 0);
								updated = true;
							}
						}
						if (updated) {
							// Update the list items.
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				// Removes the cached file through the bound service or, when unbound, by starting
				// the service with the DELETE action.
				case 19: {
					// Remove a track from the cache.
					if (playlist != null) {
						AudioItem playItem = playlist.getItem(index);
						if (playItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(playItem.url);
								return true;
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								String uri = playItem.url;
								downloadIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", uri);
								startService(downloadIntent);
								return true;
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Sets the client playlist's current index, then looks up the same index in the adapter; a
	 * missing adapter, item or service means nothing is sent. Otherwise the service gets the
	 * client playlist and a PLAY intent with the index, and trackTitleView is cleared so the next
	 * title update looks the view up again.
	 */
	private void playTrack(int index) {
		// Set the client playlist to the requested track.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playItem = (listAdapter != null ? (AudioItem) listAdapter.getItem(index) : null);
		if (playItem != null) {
			if (audioService != null) {
				// Pass the track to the audio service.
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setContinuePlayback(false);

				Intent whatIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				whatIntent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", index);
				startService(whatIntent);

				trackTitleView = null;
				// Bind the service if it was not yet bound.
				if (!serviceBound) {
					// When the service is not yet bound, the play intent is reused to bind, and
					// onServiceConnected refreshes the controls; when bound, they refresh
					// immediately.
					serviceBinding = true;
					bindService(whatIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshControls();
				}
			}
		}
	}

	/**
	 * Maps RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, and callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String ringtoneTypeName(int typeV) {
		int nameResId = 0;

		switch (typeV) {
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + typeV);
		}

		return getString(nameResId);
	}

	/**
	 * The broadcast receiver for messages from AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * The broadcast receiver for messages from AudioService: state, position, now playing text, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts arriving while the service is on another playlist are dropped, so the
			// controls follow the service only while it plays this activity's playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Shows the new title and the pause button, stops any blink and resets the
					// position display to zero.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayPauseVisibility(true);
						// Clear the blink in case it was previously paused and update
						// the time display.
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						refreshControls();
						setPlayPauseVisibility(true);

						// Clear the blink in case it was previously paused and update
						// the time display.
						stopTitleBlink();
						break;
					}
					// Shows play and starts blinking the time display; Preparing, Playing, Stopped
					// and refreshControls stop it again.
					case Paused: {
						setPlayPauseVisibility(false);
						// Start title blinking.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}
					// Resets the seek bar and time, shows play, stops the blink, and blanks the
					// title unless it already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayPauseVisibility(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					default:
						break;
				}
				// Every state change redraws the list so the rows show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while seekBar is null, for example after onStop or
				// before refreshControls has run.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev821064.app954568.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeString = TimeFormatter.format(position);
					setCurrentTime(timeString);
				}
			} else if ("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a non-empty text while the service is stopped
				// blanks the title, unless the title already reads no_track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev821064.app954568.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * A loaded or expanded playlist replaces the client playlist and is pushed to the service, a
	 * failed load triggers expansion, and an expansion error ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean syncWithService;
			Playlist.RepeatMode ringMode;
			Playlist.ShuffleMode shuffleMode;
			String action = intent.getAction();

			if ("com.mivorio.dev821064.app954568.Audio515894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the client playlist is replaced, so it tests the service against
				// the previous playlist: the service follows the new one only if it has no
				// playlist or the same one.
				syncWithService = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// The stored modes replace whatever modes the loaded playlist carries.
				ringMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				Playlist savedPlaylist = Audio515894_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = ringMode;
					playlist.shuffleMode = shuffleMode;
					// Keep playback state and switch the service to the loaded playlist.
					syncWithService();

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save the loaded playlist.
					savePlaylist();

					// Now sync the audio service to the new playlist, keeping the playback state.
					if (syncWithService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					refreshControls();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState serviceState = audioService.getPlaybackState();
						if (serviceState == AudioService.PlaybackState.Paused) {
							// Start title blinking.
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev821064.app954568.Audio515894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A failed load falls back to expanding the playlist from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev821064.app954568.Audio515894.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				syncWithService = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				ringMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				// Keep playback state and switch the service to the loaded playlist.
				Playlist expandedPlaylist = Audio515894_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = ringMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService();

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Now sync the audio service to the new playlist, keeping the playback state.
					if (syncWithService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// Progress ends even when the manager supplied no playlist.
				expandRefreshView();
			} else if ("com.mivorio.dev821064.app954568.Audio515894.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// The playlist was saved.
			} else if ("com.mivorio.dev821064.app954568.Audio515894.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					// STATUS must be a PlaylistStatus name; save and load errors are ignored, and
					// only ERROR_EXPANDING ends the progress display.
					PlaylistStatus status = PlaylistStatus.valueOf(stateName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING: {
							expandRefreshView();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}

		/**
		 * When the service playlist isSameAs the new one but is not isEqualTo it, the current
		 * index is aligned: the service playlist's index is kept if that row holds the service's
		 * current item, otherwise the item is found in the new playlist by item, then by URL.
		 * Example: service index -1 while playing X, and X at index 6 of the new list, makes 6
		 * current. A different playlist returns without touching the service.
		 */
		private void syncWithService() {
			Playlist targetPlaylist = playlist;
			if (audioService != null && targetPlaylist != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null) {
					Playlist.refreshState();
					if (!serviceList.isEqualTo((Object) playlist)) {
						if (!serviceList.isSameAs(targetPlaylist)) {
							return;
						}
						int playTrack = serviceList.getCurrentIndex();
						AudioItem resumeItem = null;
						if (playTrack == -1 || !AudioItem.areSame(serviceList.getItem(playTrack), audioService.getCurrentItem())) {
							resumeItem = audioService.getCurrentItem();
							if (resumeItem != null) {
								playTrack = targetPlaylist.indexOf(resumeItem);
								if (playTrack == -1) {
									playTrack = targetPlaylist.indexOfUrl(resumeItem.url);
								}
							} else {
								playTrack = -1;
							}
						}

						if (targetPlaylist.isValidIndex(playTrack)) {
							targetPlaylist.setCurrentIndex(playTrack);
						}
					}

					// Take over the playback state of the service.
					targetPlaylist.playerState = audioService.getPlaybackState();
				}

				// Replace the service playlist.
				audioService.setPlaylist(targetPlaylist);
				audioService.resumePosition = 0;
			}
		}
	}

	/**
	 * The receiver to respond to messages from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}

	/**
	 * Reconciles the cache service's per-track records with the files on disk and with the
	 * service's playback state off the UI thread, returning whether anything changed so
	 * onPostExecute can redraw the list. activity must be set before execute, since doInBackground
	 * dereferences it.
	 */
	final class TrackCacheTask extends AsyncTask {
		Audio515894 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Without both a playlist and a bound cache service nothing is checked and the result
			// is false.
			Playlist playlist = activity.playlist;
			boolean cacheUpdated = false;

			// Check the cache status of the items.
			if (playlist != null && activity.audioCacheService != null) {
				boolean autoDelete = CacheSettings.isAutoCacheEnabled();
				boolean preCache = CacheSettings.isFetchQueuedEnabled();

				// The now-playing item is the service's only while it plays this playlist;
				// otherwise AudioItem.empty() stands in for the isSameTrack comparisons.
				if (activity.audioService != null) {
					boolean playingThisService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem nowPlayingItem = null;
					if (playingThisService) {
						nowPlayingItem = activity.audioService.getCurrentItem();
					} else {
						nowPlayingItem = AudioItem.empty();
					}

					int trackCount = activity.playlist.size();
					for (int index = 0; index < trackCount; index++) {
						// Cancellation is checked once per track, so a cancelled run stops early
						// and onPostExecute skips the redraw.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}

						String itemPath = item.url;
						boolean isCurrentItem = item.isSameTrack(nowPlayingItem);

						if (activity.audioCacheService.isTracked(itemPath)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemPath);
							// For a tracked item: a set downloaded flag is cleared when auto
							// delete is off or the file is missing; a clear flag with state
							// DOWNLOADED is set again if auto delete is on and the file exists,
							// else the state becomes NONE.
							if (cacheItem.downloaded) {
								// Clear the downloaded flag unless the cached file is still there.
								if (!(autoDelete && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setDownloaded(itemPath, false);
									cacheUpdated = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (autoDelete && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(itemPath, true);
									} else {
										activity.audioCacheService.setStatus(itemPath, CacheItem.CacheState.NONE);
									}
									cacheUpdated = true;
								}
							}

							// Start queued downloads, and stop items shown as playing that are not the current track.
							CacheItem.CacheState cacheState = cacheItem.state;
							// With fetching of queued items enabled, a QUEUED cacheable item that
							// is not a live stream starts downloading; otherwise a PLAYING or
							// STREAMING record for a track the service is not playing becomes
							// STOPPED.
							if (preCache && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.url);
								}
							} else {
								if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!playingThisService || !isCurrentItem) {
										activity.audioCacheService.setStatus(itemPath, CacheItem.CacheState.STOPPED);
										cacheUpdated = true;
									}
								}
							}
						}

						// Now, if the track is the current track, update the state according to the service.
						if (playingThisService && isCurrentItem) {
							// The current track becomes STREAMING or PLAYING while playing and
							// PAUSED while paused; any other service state skips the status write
							// through continue.
							CacheItem.CacheState trackState = null;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									trackState = CacheItem.CacheState.STREAMING;
								} else {
									trackState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (activity.audioService.isPaused()) {
									trackState = CacheItem.CacheState.PAUSED;
								} else {
									// Only playing or paused states are used.
									continue;
								}
							}

							activity.audioCacheService.setStatus(itemPath, trackState);
							cacheUpdated = true;
						}
					}
				} else {
					// No audio service.
					int trackCount = activity.playlist.size();
					// Without a service only the downloaded-flag reconciliation runs; playback
					// states are left as they are.
					for (int index = 0; index < trackCount; index++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}

						String itemPath = item.url;

						if (activity.audioCacheService.isTracked(itemPath)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemPath);
							if (cacheItem.downloaded) {
								// Clear the downloaded flag unless the cached file is still there.
								if (!(autoDelete && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setDownloaded(itemPath, false);
									cacheUpdated = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (autoDelete && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(itemPath, true);
									} else {
										activity.audioCacheService.setStatus(itemPath, CacheItem.CacheState.NONE);
									}
									cacheUpdated = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
			}

			return new Boolean(cacheUpdated);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// This is always run in the UI thread.
			Boolean cacheUpdated = (Boolean) result;
			// A cancelled task or a false result leaves the list as it is.
			if (!isCancelled()) {
				if (cacheUpdated) {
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

	/**
	 * Support for viewing detailed information on a track.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description area, saved across recreation and reapplied after layout in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 shows; cleared by its OK button and by cancelling, and required by
	 * onPrepareDialog before it fills the fields.
	 */
	boolean showingTrackInfo;

	/**
	 * Texts for dialog 2; a null or empty value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The running lookup, kept so cancelling the progress dialog and onDestroy can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Open asset descriptor handed to AssetInfoTask; closed when the progress dialog is cancelled.
	 */
	AssetFileDescriptor infoFd;
	/**
	 * URL of the last live stream whose lookup failed; volatile, so a write from another thread is
	 * seen by later reads.
	 */
	volatile String lastBadHtml;

	/**
	 * Dialog 2 shows track info from the layout kept in trackInfoView; dialog 3 is an
	 * indeterminate progress shown during a lookup. Both are managed dialogs, created once and
	 * refilled in onPrepareDialog until removeDialog discards them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				ProgressDialog pDialog = new ProgressDialog(this);
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the task, closes any open asset
				// descriptor and clears the lookup state, then removes dialog 3 so the next
				// request builds a fresh one. Without a running task nothing is reset.
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							if (infoFd != null) {
								try {
									infoFd.close();
								} catch (IOException e) {
									// Already closed.
								}
							}
							infoTask = null;
							infoFd = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = pDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// Fields are filled only while showingTrackInfo is set; each optional section
				// shows its heading, divider and text together when its value is non-empty and
				// hides all three otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv;
					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								// Posting delays the scroll until the pending layout pass, so the
								// restored offset applies to the new description text.
								scroll.post(new Runnable() {
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {
				// Dialog 3 starts a lookup for pendingItem each time it is prepared; without an
				// item the dialog is removed on a later main-loop pass.
				final AudioItem item = pendingItem;
				if (item != null) {
					// A live stream whose URL matches lastBadHtml skips the fetch and shows at
					// once with empty stream info; a failed fetch records its URL so the next
					// request for it is skipped the same way.
					if (item.type.isLiveStream()) {
						// Live streams: fetch the stream metadata unless this URL failed before.
						if (differsFromLastHtml(item.url)) {
							pendingItem = item;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfoReady(TrackInfo2 info) {
									showTrackInfo(item, info);
								}
								
								// A failed fetch shows the item's own data, as a null result does.
								@Override
								public void onTrackInfoFailed() {
									lastBadHtml = item.url;
									showTrackInfo(item, null);
								}
							};
							TrackInfoFetchTask task = new TrackInfoFetchTask(listener);
							infoTask = task;
							task.execute(new String[]{item.url});
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
						break;
					}

					pendingItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfoReady(TrackInfo2 info) {
							showTrackInfo(item, info);
						}
						
						// A failed read or fetch shows the item's own data, as a null result does.
						@Override
						public void onTrackInfoFailed() {
							showTrackInfo(item, null);
						}
					};
					// Asset tracks are read from the app's assets; the path joins the playlist's
					// audio folder and the item URL, so folder tracks and URL a.mp3 give
					// tracks/a.mp3, and a null or empty folder leaves the bare URL. Other tracks
					// go to StreamInfoTask.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try {
							String path = item.url;
							String audioFolder = playlist != null ? playlist.audioFolder : null;
							String fullName = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + path : path;
							infoFd = getAssets().openFd(fullName);
							task.execute(new AssetFileDescriptor[]{infoFd});
						} catch (IOException ioe) {
							// If the asset cannot be opened, the lookup state is cleared and the
							// dialog shows the item's own data, posted so it runs after this
							// prepare call.
							ioe.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{item.url});
					}
				} else {
					// removeDialog is posted rather than called while the dialog is still being
					// prepared.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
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
	 * @return true if the URL differs from the last URL whose information could not be fetched.
	 */
	private boolean differsFromLastHtml(String url) {
		// A null URL counts as not differing, so no fetch starts for it.
		boolean result = url != null && !url.equals(lastBadHtml);
		return result;
	}

	/**
	 * Shows the track information dialog for an item.
	 *
	 * @param item The audio item of the track.
	 * @param info The fetched stream information, or null if there is none.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Reset state that could have been set by a previous
		// operation.
		infoTask = null;
		infoFd = null;
		pendingItem = null;

		// The dialog swap is posted to the main handler, so calls from task callbacks and from
		// inside onPrepareDialog both take effect later on the UI thread.
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					// TrackInfo2.empty() is compared by identity; it and null both show only the
					// item title. Otherwise the song title follows the item title after two line
					// separators, and the stream section lists online status, current and unique
					// listeners, peak, maximum and bitrate on separate lines.
					if (info != null && info != TrackInfo2.empty()) {
						// Display the title for the track and the stream information.
						String newLine = System.getProperty("line.separator");
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle()
								: item.title;
						trackInfoShoutcast = getString(info.online != 0
										? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						// Display just the track title.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked so onPrepareDialog hides those sections;
					// the description comes from the item and the scroll offset restarts at the
					// top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					differsFromLastHtml(item.url);
				}
			});
		}
	}

	/**
	 * Hands the client playlist to the manager and starts its SAVE action for the JSON file; the
	 * later PLAYLIST_SAVED broadcast needs no handling.
	 */
	private void savePlaylist() {
		// Ask the playlist manager to save the playlist.
		Intent saveIntent = new Intent("com.mivorio.dev821064.app954568.Audio515894.PlaylistManager.action.SAVE", null, this,
				Audio515894_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515894_playlist.json");
		Audio515894_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Refreshes the player controls from the state of the audio service: play and pause buttons, the track title, the seek bar
	 * and the current and total time.
	 */
	private void refreshControls() {
		// The seek bar is looked up on every call, so the reference returns after onStop cleared
		// it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With the service on this playlist the seek bar is enabled; once prepared, its
			// maximum is the track duration, and a position or duration of -1 shows 0:00. The
			// title comes from the service only when none is set yet or it reads no_track.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();
					String displayTime;
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						displayTime = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						displayTime = "0:00";
					}
					setCurrentTime(displayTime);

					int duration = audioService.getDuration();
					if (duration != -1) {
						displayTime = TimeFormatter.format(duration);
					} else {
						displayTime = "0:00";
					}
					setTotalTime(displayTime);

					if (audioService.isPlaying()) {
						// Starts the once-a-second progress loop while the service is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener seeks only for user drags and only while the service plays this
				// playlist; the time label follows the drag whenever a service is connected.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								String timeString = TimeFormatter.format(progress);
								setCurrentTime(timeString);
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

				setPlayPauseVisibility(audioService.isPlaying());
			} else {
				// Without the service on this playlist the controls return to an idle state and
				// the list redraws.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				// Set the play/pause indicators.
				setPlayPauseVisibility(false);
				// Set the current and total time to zero values.
				setCurrentTime("0:00");
				setTotalTime("0:00");
				// Set the title.
				setTrackTitle(getString(R.string.no_track));
				// Always stop the title blink.
				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Updates the seek bar and current time while playing, once a second.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Reposts itself every 1000 ms while the service is playing; the loop ends when playback
		// stops, the service is gone, or seekBar is null.
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						// Format the time into a string.
						String timeString = TimeFormatter.format(seekPosition);
						setCurrentTime(timeString);
					} else {
						seekBar.setProgress(seekPosition);
						String timeString = "0:00";
						setCurrentTime(timeString);
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Describes the given audio track for sharing.
	 */
	private String describeNowPlaying(AudioItem item) {
		// Builds the title, then a parenthesised, comma-separated list of whichever of artist,
		// album and year are present, then the web URL after a space, all wrapped in the
		// listening_to string. Example: title Intro, artist Band, album Live gives Intro (Band,
		// Live). Without a title only the URL is used; with neither the result is empty, and
		// callers fall back to the app name.
		String shareText = "";

		if (item != null) {
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			if (title != null && title.length() > 0) {
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}
					title += ")";
				}
				if (item.hasWebUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				shareText = title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					shareText = item.url;
				}
			}
		}
		String nowPlayingText = shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";

		return nowPlayingText;
	}
}
