/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with a second binding to AudioCacheService for per-track download actions. The
 * playlist is built either straight from resource arrays or by Audio516207_PlaylistManager, which
 * loads, expands and saves it in the background and reports back through local broadcasts that
 * PlaylistManagerReceiver handles. AudioServiceReceiver turns playback broadcasts into seek bar,
 * time, title and play/pause updates. currentPlaylist is the state most paths share, and playback
 * UI applies only while isPlayingCurrentPlaylist finds the service holding the same list. Bindings
 * and the three receivers are set up in onStart and torn down in onStop. Row context menus set
 * ringtone, notification or alarm sounds through a write-settings then storage permission chain
 * kept in pendingType and pendingTrack, and track info is fetched by a background task started
 * from a waiting dialog and shown in a second dialog.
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
import android.graphics.Color;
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

public class Audio516207 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * One file name is used for every playlist manager request: load, save, expand and the load
	 * intent built for cache-and-play. All of them therefore read and write the same saved
	 * playlist.
	 */
	private final static String PLAYLIST_FILENAME = "Audio516207_playlist.json";
	/**
	 * When the cache service connects, it first selects CACHE_FILENAME and then merges
	 * AUDIO_CACHE_FILENAME into its state, in that order.
	 */
	final static String CACHE_FILENAME = "audio_cache.dat";
	final static String AUDIO_CACHE_FILENAME = "Audio516207_cache.dat";

	/**
	 * Shared preference file read by getPrefs, which holds only the repeat and shuffle modes. The
	 * list scroll index, player state and current track are stored by savePlaylistState and read
	 * by refreshPlaylistView through getPreferences, the activity's own preference file, not this
	 * one.
	 */
	final static String PREFERENCES_NAME = "com.mivorio.dev821064.app954568.AudioActivity";
	final static String PREF_REPEAT_MODE = "REPEAT_MODE";
	final static String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	final static String PREF_LIST_INDEX = "listIndex";
	final static String PREF_PLAYER_STATE = "playerState";
	final static String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * The ringtone, notification and alarm codes also serve as runtime permission request codes,
	 * because setSoundWithPermission passes its type to requestPermissions. Both
	 * setSoundWithPermission and onRequestPermissionsResult map 1, 2 and 3 to sound types 1, 2 and
	 * 4. REQUEST_WRITE_SETTINGS is the activity-result code for the system write-settings screen.
	 */
	private final static int REQUEST_RINGTONE = 1;
	private final static int REQUEST_NOTIFICATION_SOUND = 2;
	private final static int REQUEST_ALARM_SOUND = 3;
	private final static int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Menu group ids for the row context menu, in which the item id carries the track position.
	 * onPlaylistItemContextMenu adds only the track info, ringtone, notification, alarm and share
	 * groups. onContextItemSelected also dispatches the play, pause, stop, restart and cache
	 * groups.
	 */
	private final static int GROUP_SET_RINGTONE = 1;
	private final static int GROUP_SET_NOTIFICATION_SOUND = 2;
	private final static int GROUP_SET_ALARM_SOUND = 3;
	private final static int GROUP_SHARE_MENU = 4;
	private final static int GROUP_TRACK_INFO = 6;
	private final static int GROUP_CACHE_AND_PLAY_TRACK = 11;
	private final static int GROUP_CACHE_TRACK = 12;
	private final static int GROUP_STOP_CACHED_TRACK = 13;
	private final static int GROUP_PLAY_TRACK = 14;
	private final static int GROUP_PLAY_TRACK_ALT_ID = 15;
	private final static int GROUP_PAUSE_TRACK = 16;
	private final static int GROUP_STOP_TRACK = 17;
	private final static int GROUP_RESTART_TRACK = 18;
	private final static int GROUP_DELETE_CACHED_TRACK = 19;

	/**
	 * Ids for the managed dialogs. Showing DIALOG_WAITING makes onPrepareDialog start the info
	 * fetch, and showTrackInfo then opens DIALOG_TRACK_INFO with the result.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_WAITING = 3;

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86400000. Passed to loadPlaylist as the maximum age of the
	 * saved playlist.
	 */
	private final static long HOUR_24 = 86400000L;

	/**
	 * Static, so every instance of the activity shares one checker, which isParentReachable
	 * queries.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Audio516207.CacheUpdateTask cacheTask;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Stays -1 until onCreate resolves the app name resource. Both share paths use it to build the
	 * fallback "listening to <app name>" text.
	 */
	int appInfoId = -1;
	/**
	 * serviceBound becomes true only in onServiceConnected. bindRequested is set just before
	 * bindService so that onStart does not bind a second time and onStop still unbinds a binding
	 * whose connection has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private Toast toast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * These flags decide which row context-menu entries onPlaylistItemContextMenu adds, and
	 * onContextItemSelected checks the same flags again before acting. showShareAction keeps or
	 * removes the toolbar share item.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = false;
	private boolean showShareAction = false;
	/**
	 * List shown by the adapter. It is compared with the service's list through isSameAs to decide
	 * whether playback state and broadcasts concern this screen.
	 */
	private Playlist currentPlaylist;
	/**
	 * playlistExpandable is true when the track resources are present, which sends playlist
	 * building through the manager service. needRefreshAction keeps the refresh menu item.
	 * refreshPending records a refresh animation that was requested before that menu item existed.
	 * All three are saved across recreation.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean refreshPending;
	private MenuItem refreshItem;
	/**
	 * Tints for the control bar, recomputed by applyToolbarColors. The icon updaters use
	 * activeColor for modes that are on and inactiveColor for modes that are off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Flipped on each blinkTimer tick to make the current-time text flash while playback is
	 * paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Sound request waiting on a permission dialog or the write-settings screen. -1 means none.
	 * Every outcome, whether grant, deny, cancel or completion, resets both fields.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;
	private final Handler handler = new Handler();
	/**
	 * When true and no autoPlayTrack is set, track 0 starts as soon as both the service and the
	 * playlist are available. onCreate clears it, and each auto-play path clears it again after
	 * running.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Item whose info is being fetched. It is saved as a parcelable, so a recreated activity can
	 * restart the fetch: onCreate then loads the playlist with a maximum age of 0 instead of 24
	 * hours.
	 */
	AudioItem pendingItem;
	private View infoView;
	/**
	 * Content of the track info dialog. showTrackInfo fills these fields, onPrepareDialog displays
	 * them, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	/**
	 * URL of the last live stream whose info fetch returned nothing. isNewHtml compares a URL
	 * against it so that the same stream is not fetched again. It is volatile because the fetch
	 * listener may write it off the main thread.
	 */
	volatile String lastBadHtml;
	TrackInfoTask trackInfoTask;
	/**
	 * Asset descriptor opened for AssetInfoTask. Cancelling the waiting dialog closes it.
	 */
	android.content.res.AssetFileDescriptor pendingFd;
	boolean showingTrackInfo;
	private PlayerType playerType = PlayerType.STREAM;
	private String statusText;
	private boolean retainingInstance;
	private int toolbarColor;

	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
	 * -1 means none. It is consumed once, either when the playback service connects or in
	 * refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the share text. A title "Song" with artist "A" and year "2001" becomes "Song (A,
	 * 2001)". Internet items also get their URL appended after a space. An item with no title
	 * shows its URL, and a null item gives an empty string. A non-empty result is wrapped in the
	 * listening_to string; an empty one stays empty.
	 */
	private String getListeningToText(AudioItem item)
	{
		// Null item → "" → the method returns "" without wrapping. For title "Song" with only
		// album "B", the text becomes "Song (B)", and a web URL would then be appended after a
		// space.
		String nowPlaying = "";
		if (item != null)
		{
			nowPlaying = item.title;
			if (nowPlaying != null && nowPlaying.length() > 0)
			{
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;

				//
				// Build artist, album, and year text.
				//

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// The parenthesis block is added only when at least one of artist, album or year
				// is non-empty. The fields are always joined in that order with ", ".
				if (haveArtist || haveAlbum || haveYear)
				{
					String info = nowPlaying + " (";
					if (haveArtist)
					{
						info += artist;
						if (haveAlbum)
							info += ", " + album;
						if (haveYear)
							info += ", " + year;
					}
					else
					{
						if (haveAlbum)
						{
							info += album;
							if (haveYear)
								info += ", " + year;
						}
						else if (haveYear)
							info += year;
					}
					info += ")";
					nowPlaying = info;
				}

				if (item.hasWebUrl())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += item.url;
				}
			}
			else
			{
				nowPlaying = item.url;
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = "";
				}
			}
		}

		// An empty result is returned as-is, so callers can test for length 0 and substitute the
		// app-name text.
		String status = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";

		return status;
	}

	/**
	 * Records the request in pendingType and pendingTrack, then checks WRITE_EXTERNAL_STORAGE. If
	 * permission is missing, it either shows a rationale dialog, whose OK calls requestPermissions
	 * with pendingType as the request code, or requests permission directly. The answer arrives in
	 * onRequestPermissionsResult, which uses pendingTrack. If permission is granted, it sets the
	 * sound at once and clears the pending request.
	 */
	private void setSoundWithPermission(int type, int track)
	{
		pendingType = type;
		pendingTrack = track;

		int perm = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (perm != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener positiveListener;
				DialogInterface.OnCancelListener cancelCancelListener;
				String message = getString(R.string.file_save_permission_request);
				positiveListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// showConfirmDialog attaches this listener to both the OK and Cancel
						// buttons, so the which argument tells them apart. Only the positive
						// button keeps the pending request alive, for onRequestPermissionsResult.
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingTrack = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio516207.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;

							default:
								pendingType = -1;
								pendingTrack = -1;
								break;
						}
					}
				};

				// Back or outside-touch dismissal also drops the request, so a later permission
				// result cannot act on a stale track.
				cancelCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						pendingType = -1;
						pendingTrack = -1;
					}
				};

				showConfirmDialog(
						message,
						positiveListener,
						cancelCancelListener);

			}
			else
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
		}
		else
		{
			// Storage permission is granted.

			switch (type)
			{
				// Request code 1 → sound type 1, 2 → 2, 3 → 4, which are the only types
				// getSoundTypeName accepts. Any other code does nothing here.
				case REQUEST_RINGTONE:
					setRingtoneFromTrack(track, 1);
					break;

				case REQUEST_NOTIFICATION_SOUND:
					setRingtoneFromTrack(track, 2);
					break;

				case REQUEST_ALARM_SOUND:
					setRingtoneFromTrack(track, 4);
					break;
			}

			pendingType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, subject to maxAgeMillis.
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver; on
	 * NOT_LOADED the receiver falls back to expanding from resources.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516207.PlaylistManager.action.LOAD", null,
				this, Audio516207_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * When the binder arrives, it takes the service from the binder's reference, refreshes the
	 * controls and starts blinking if this list is paused. It then reconciles playlists: a
	 * non-empty service list that isSameAs ours replaces currentPlaylist, and with no or an empty
	 * service list ours is handed to the service. Pending auto-play runs last, with autoPlayTrack
	 * taking precedence over pendingAutoPlay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// reference.get() can yield null, which is why every later use below checks
			// audioService again.
			audioService = (AudioService) ((ServiceBinder) service).reference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null)
			{
				if (isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
				{
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			if (currentPlaylist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0)
				{
					if (currentPlaylist.isSameAs(serviceList))
					{
						// After this, the adapter and the service hold the same list object, so
						// index changes the service makes show up in the rows.
						currentPlaylist = serviceList;
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				else
				{
					//
					// No service list.  Use my playlist to make it.
					//
					audioService.setPlaylist(currentPlaylist);
					audioService.resumePosition = 0;
					audioService.setContinuePlayback(false);
				}

				// Runs only when a list exists and the service is present. autoPlayTrack is
				// consumed here so that refreshPlaylistView does not start it a second time.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// The icons follow the saved preferences, not the service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// cacheSession is cleared only on disconnect. cacheBound is also set in onStart from
			// the return value of bindService.
			cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
			cacheBound = true;
			cacheService.selectFile(CACHE_FILENAME);
			cacheService.mergeCache(AUDIO_CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * SEQUENTIAL sets the plain shuffle drawable in the inactive tint. SHUFFLE keeps the current
	 * drawable and switches to the active tint. Any other value resets the icon and returns early.
	 * Nothing happens when the controls layout lacks the view.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton control = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (control != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					control.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					control.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			control.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, then updates the icon and
	 * persists the mode with commit. The local list is reshuffled on SHUFFLE. The service list is
	 * shuffled separately only when there is no local list or sharesOrderWith reports a different
	 * order. Menu calls pass null text, so only the toolbar button shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				currentPlaylist.shuffle();
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (currentPlaylist == null || !serviceList.sharesOrderWith(currentPlaylist))
					serviceList.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				edit.commit();
			}
		}

		if (text != null && text.length() > 0)
			showToast(text);
	}

	/**
	 * One Toast is created lazily and reused, so quick repeated taps replace the visible text
	 * instead of queuing several toasts. Null or empty text shows nothing.
	 */
	private void showToast(String info)
	{
		if (info != null && info.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(info);
				toast.show();
			}
		}
	}

	/**
	 * OFF shows the repeat drawable in the inactive tint. ONE_TRACK sets the repeat-one drawable
	 * and falls through so that it shares the active tint with ALL_TRACKS. The repeat drawable is
	 * set only when the mode is ALL_TRACKS, so the ONE_TRACK drawable survives the fall-through.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView control = (ImageView) findViewById(R.id.indicator_repeat);
		if (control != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
					control.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					control.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					// no break; Fall through!
				case ALL_TRACKS:
					//noinspection ConstantConditions
					if (repeatMode == Playlist.RepeatMode.ALL_TRACKS)
					{
						control.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
						control.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					}
					color = activeColor;
					break;

				default:
					control.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			control.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The new mode reaches the service first, then the local list, then the icon, and is then
	 * persisted with commit. The mode is applied whether or not a playlist exists; the menu
	 * handlers call this only when one does.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (currentPlaylist != null)
			currentPlaylist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0)
			showToast(text);
	}

	/**
	 * The same click listener handles both buttons, and the cancel listener covers back or
	 * outside-touch dismissal. Callers therefore put all their branching on the which argument.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener okAction,
	                               DialogInterface.OnCancelListener cancelAction)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okAction)
				.setNegativeButton(android.R.string.cancel, okAction)
				.setOnCancelListener(cancelAction)
				.create()
				.show();
	}

	/**
	 * Exactly one of the two buttons is visible. Pause appears only when the service is playing
	 * and holds this screen's list; in every other case play is visible. Both views are looked up
	 * lazily and cached.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		boolean play = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (play)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (play)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false for null html and for the URL stored in lastBadHtml, and true for anything
	 * else. The live-stream info fetch uses it to skip streams that already returned empty.
	 */
	private boolean isNewHtml(String html)
	{
		boolean match = false;
		if (html != null)
			match = !html.equals(lastBadHtml);
		return match;
	}

	/**
	 * Records the request, then asks the user to allow system settings writes. OK opens the
	 * write-settings screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult
	 * continues the flow. Cancel or dismissal drops the request.
	 */
	private void requestWriteSettings(int type, int track)
	{
		pendingType = type;
		pendingTrack = track;
		DialogInterface.OnClickListener positiveListener;
		DialogInterface.OnCancelListener cancelCancelListener;
		String message = getString(R.string.write_settings_permission_request);
		positiveListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingTrack = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev821064.app954568"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					default:
						pendingType = -1;
						pendingTrack = -1;
						break;
				}
			}
		};

		cancelCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(final DialogInterface dialog)
			{
				pendingType = -1;
				pendingTrack = -1;
			}
		};

		showConfirmDialog(
				message,
				positiveListener,
				cancelCancelListener);
	}

	/**
	 * When the write-settings screen returns, the request continues with the storage permission
	 * step only if the permission is now granted and a request is still pending. Otherwise the
	 * request is dropped. super always receives the result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Both fields must still be set. -1 in either means a dialog cancel cleared the
				// request in the meantime.
				if (pendingType != -1 && pendingTrack != -1)
					setSoundWithPermission(pendingType, pendingTrack);
			}
			else
			{
				pendingType = -1;
				pendingTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * requestCode is the REQUEST_* type that setSoundWithPermission passed. An empty grantResults
	 * array, as from an interrupted request, is treated as denied. The pending request is cleared
	 * for every code, including codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack(pendingTrack, 1);
				break;

			case REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack(pendingTrack, 2);
				break;

			case REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack(pendingTrack, 4);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingTrack = -1;
	}

	/**
	 * Walks each playlist item in the background and brings the cache service's entries in line
	 * with the files on disk and with the current playback state. It returns whether any entry
	 * changed, and onPostExecute then redraws the list. With an audio service it also marks
	 * playing, streaming or paused items, stops stale ones and starts queued downloads. Without
	 * one it only checks the files.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] files)
		{
			boolean updated = false;

			// Without a bound cache service, or without a playlist, the task reports no change and
			// the list is not redrawn.
			if (currentPlaylist != null && cacheService != null)
			{
				boolean savePolicy = CacheSettings.isAutoCacheEnabled();
				boolean queuePolicy = CacheSettings.isFetchQueuedEnabled();

				if (audioService != null)
				{
					// When the service plays another list, an empty item stands in for the current
					// one, and the playing and paused marking below is skipped because
					// playingCurrentPlaylist is false.
					boolean playingCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = playingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int entries = currentPlaylist.size();
					for (int i = 0; i < entries; i++)
					{
						if (isCancelled())
							break;

						AudioItem item = currentPlaylist.getItem(i);
						if (item != null)
						{
							String streamUrl = item.url;
							boolean isCurrentItem = item.isSameTrack(currentItem);

							if (cacheService.isTracked(streamUrl))
							{
								CacheItem cacheItem = cacheService.getItem(streamUrl);
								// downloaded means the file copy is used for playback. If
								// auto-caching is off or the file is gone, the flag is cleared so
								// the direct stream is used. For example, with savePolicy false
								// the flag is cleared even when the file still exists.
								if (cacheItem.downloaded)
								{
									//
									// Is a cached file stream...verify that it exists.
									//
									boolean fileCachePresent = savePolicy &&
											cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(cacheService.getCachePath(cacheItem.fileName))).exists();
									if (!fileCachePresent)
									{
										//
										// Abort the file cache stream and use direct stream.
										//
										cacheService.setDownloaded(streamUrl, false);
										updated = true;
									}
								}
								else
								{
									// not a cached stream...check for file present.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										//noinspection ConstantConditions
										boolean fileCachePresent = savePolicy &&
												cacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												(new File(cacheService.getCachePath(cacheItem.fileName))).exists();
										if (fileCachePresent)
										{
											cacheService.setDownloaded(streamUrl, true);
										}
										else
										{
											//
											// Not using caching and file does not exist.
											//
											cacheService.setStatus(streamUrl, CacheItem.CacheState.NONE);
										}

										updated = true;
									}
								}

								//
								// See if an queued download should now try to start.
								//
								CacheItem.CacheState cacheState = cacheItem.state;
								if (queuePolicy &&
										cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() &&
											!item.type.isLiveStream())
									{
										cacheService.download(item.url);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingCurrentPlaylist || !isCurrentItem))
								{
									//
									// Was playing, but not anymore.
									// Flag as stopped.
									//
									cacheService.setStatus(streamUrl, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The service's current item gets STREAMING or PLAYING according to
							// isStreaming, or PAUSED. A stopped service leaves the state
							// unchanged.
							if (playingCurrentPlaylist && isCurrentItem)
							{
								//
								// This item is in the currently active audio session.
								// Indicate how it is cached.
								//
								if (audioService.isPlaying())
								{
									CacheItem.CacheState cacheState = audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									cacheService.setStatus(streamUrl, cacheState);
									updated = true;
								}
								else if (audioService.isPaused())
								{
									cacheService.setStatus(streamUrl, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					//
					// Without an audio service, we must run through the loop
					// to make sure the playlist item states are accurate.
					//
					int entries = currentPlaylist.size();
					// Same file checks as the branch above, without the playback marking or the
					// queued-download step, because neither can be judged without the service.
					for (int i = 0; i < entries; i++)
					{
						if (isCancelled())
							break;

						AudioItem item = currentPlaylist.getItem(i);
						if (item != null)
						{
							String streamUrl = item.url;
							if (cacheService.isTracked(streamUrl))
							{
								CacheItem cacheItem = cacheService.getItem(streamUrl);
								if (cacheItem.downloaded)
								{
									//
									// Is a cached file stream...verify that it exists.
									//
									boolean fileCachePresent = savePolicy &&
											cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(cacheService.getCachePath(cacheItem.fileName))).exists();
									if (!fileCachePresent)
									{
										//
										// Abort the file cache stream and use direct stream.
										//
										cacheService.setDownloaded(streamUrl, false);
										updated = true;
									}
								}
								else
								{
									// not a cached stream...check for file present.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{

										boolean fileCachePresent = savePolicy &&
												cacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												(new File(cacheService.getCachePath(cacheItem.fileName))).exists();
										if (fileCachePresent)
										{
											cacheService.setDownloaded(streamUrl, true);
										}
										else
										{
											//
											// Not using caching and file does not exist.
											//
											cacheService.setStatus(streamUrl, CacheItem.CacheState.NONE);
										}

										updated = true;
									}
								}
							}
						}
					}
				}
			}
			else if (currentPlaylist != null)
			{
				// Without a bound cache service there is nothing to update.
				AudioCacheService service = cacheService;
			}

			// The result is boxed because the task uses raw AsyncTask types; onPostExecute unboxes
			// it.
			return Boolean.valueOf(updated);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the main thread. All rows are redrawn because the task does not record which
			// items changed.
			boolean updated = (Boolean) result;
			if (!isCancelled() && updated)
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Color.WHITE means "derive from the theme": the contrast color of the toolbar theme becomes
	 * the active color. If no theme resolves, activeColor keeps its previous value, starting at
	 * 0xDFFFFFFF. Any other color is used as-is. The inactive color is the active color blended
	 * with the theme color, or equal to the active color when no theme resolves.
	 */
	private void applyToolbarColors(int textColor)
	{
		if (textColor == Color.WHITE)
		{
			int selectedTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (selectedTheme != 0)
			{
				textColor = ThemeUtils.contrastColor(ThemeUtils.getThemeColor(this, selectedTheme));
				activeColor = textColor;
			}
		}
		else
			activeColor = textColor;

		inactiveColor = activeColor;
		// The theme is resolved again here so that the inactive blend also applies when a
		// non-white text color was passed in.
		int selectedTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (selectedTheme != 0)
		{
			inactiveColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, selectedTheme), activeColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null)
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null)
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(activeColor);

		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(activeColor);

		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null)
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		icon = (ImageView) findViewById(R.id.next);
		if (icon != null)
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// The indicators start in the inactive tint. updateShuffleIcon and updateRepeatIcon later
		// switch to the active tint for modes that are on.
		ImageView control = (ImageView) findViewById(R.id.indicator_shuffle);
		if (control != null)
			control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView control2 = (ImageView) findViewById(R.id.indicator_repeat);
		if (control2 != null)
			control2.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		text = (TextView) findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(activeColor);
	}

	/**
	 * Maps sound types 1, 2 and 4 to their display names. Any other value throws
	 * IllegalArgumentException, so callers must pass one of the mapped types.
	 */
	private String getSoundTypeName(final int type)
	{
		String desc = null;

		switch (type)
		{
			case 1:
				desc = getString(R.string.ringtone);
				break;

			case 2:
				desc = getString(R.string.notification_sound);
				break;

			case 4:
				desc = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return desc;
	}

	/**
	 * The checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, telephony present for ringtones. The first failure shows a long toast and stops. On
	 * success, SetRingtoneService receives the item, the playlist's audio folder and the type, and
	 * reports back through SetRingtoneReceiver.
	 */
	private void setRingtoneFromTrack(final int menuItemIndex, final int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (currentPlaylist != null)
			{
				AudioItem item = currentPlaylist.isValidIndex(menuItemIndex) ? currentPlaylist.getItem(menuItemIndex) : null;
				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						// Only a ringtone (type 1) needs phone hardware. Notification (2) and
						// alarm (4) sounds are set on any device.
						if (hasTelephony() || type != 1)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.audioFolder);
							intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * A missing TelephonyManager counts as telephony present. The result is false only when the
	 * phone type is NONE.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Moves the local list's current index to position, then reads the item from the adapter at
	 * the same position. The index is moved even when no service is bound. With both an item and a
	 * service, it hands the list to the service, clears resume state and starts the play action
	 * with TRACK_INDEX. titleView is cleared so the next title update looks the view up again.
	 */
	private void playTrack(int position)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(currentPlaylist);
			audioService.resumePosition = 0;
			audioService.setContinuePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio516207.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", position);
			startService(intent);

			titleView = null;
			// If not bound yet, binding with the same play intent lets onServiceConnected refresh
			// the UI. When already bound, the UI is refreshed right away.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * audioService is null until the playback connection delivers it and is cleared in onDestroy.
	 * cacheService is set when the cache binding connects.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheSession cacheSession;

	/**
	 * statusText is stored even when the view is missing. Other code compares it with the no_track
	 * string to tell a real title from the placeholder, and it is saved across recreation.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null &&
				currentPlaylist != null &&
				currentPlaylist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 (M) no runtime grant exists for writing system settings, so the result is
	 * true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = android.provider.Settings.System.canWrite(this);
		else
			canWrite = true;

		return canWrite;
	}

	/**
	 * If the refresh menu item does not exist yet, only refreshPending is set, and
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private void startRefreshAnimation()
	{
		refreshPending = refreshItem == null;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshPending = false;
	}

	/**
	 * Shared preference file for the repeat and shuffle modes.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * With no stored value the default is SEQUENTIAL. valueOf never returns null, so the fallbacks
	 * below apply only when getPrefs returns null. A stored name that matches no constant throws
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			if (currentPlaylist != null)
				mode = currentPlaylist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Same lookup as getShuffleMode, with OFF as the default and for the last fallback.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			if (currentPlaylist != null)
				mode = currentPlaylist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Creates the adapter on first use, or swaps the list into the existing one, then scrolls to
	 * the saved first visible row. Auto-play then runs only when the service is stopped, or paused
	 * on a different list. For example, a service playing another list blocks auto-play, yet
	 * autoPlayTrack is still cleared.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio516207);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(currentPlaylist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if (currentPlaylist != null && audioService != null)
		{
			boolean playCurrentPlaylist;

			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				playCurrentPlaylist = currentPlaylist.isSameAs(servicePlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playCurrentPlaylist))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else
			{
				// With neither autoPlayTrack nor pendingAutoPlay set, the method returns early and
				// leaves playback alone.
				if (!pendingAutoPlay)
					return;

				Playlist servicePlaylist = audioService.getPlaylist();
				playCurrentPlaylist = currentPlaylist.isSameAs(servicePlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playCurrentPlaylist))
					playTrack(0);
			}

			pendingAutoPlay = false;
		}
	}

	/**
	 * Receives the RINGTONE_SET and ERROR results of SetRingtoneService. It is registered in
	 * onStart and unregistered in onStop, and neither action changes any state here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
	 * stored as 0. The player state and current index are written only when a playlist exists.
	 * Called from onPause and before a refresh.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, index);
					if (currentPlaylist != null)
					{
						editor.putString(PREF_PLAYER_STATE, currentPlaylist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The save intent carries only the file name, so the list is handed to the manager through its
	 * static setter before the service starts.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516207.PlaylistManager.action.SAVE", null,
				this, Audio516207_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio516207_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * Seeds the manager with an empty built list that carries the prefix, source, current modes
	 * and owner class, then passes the four resource array ids. The manager expands the list,
	 * saves it (SAVE_AFTER_EXPANDING), and broadcasts PLAYLIST_EXPANDED, where the refresh
	 * animation stops. The intent uses the application context.
	 */
	private void startPlaylistExpand()
	{
		Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516207.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio516207_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.prefix = "Audio516207/playlist_954568_821064_516207";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio516207_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516207_track_files);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516207_track_titles);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516207_track_descriptions);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516207_track_types);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Reacts only while the service plays this screen's list. STATE_CHANGED updates the buttons,
	 * seek bar, time and blinking for each state, then redraws every row. POSITION_CHANGED moves
	 * the seek bar. NOW_PLAYING_TEXT_CHANGED and ERROR replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return; // Nothing here interests us.

			if ("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.STATE");
				intent.getIntExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);

				// The state extra must be a PlaybackState name; valueOf throws on any other
				// string.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
				switch (playerState)
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// A stopped player blanks the title, except when the title already shows the
					// no_track placeholder.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					// While paused, blinkTimer flashes the current time until stopBlink runs on
					// the next state change.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in the same units as the seek bar maximum, which
					// refreshPlaybackUi takes from getDuration. Nothing updates before
					// refreshPlaybackUi has found the seek bar.
					int progress = intent.getIntExtra("com.mivorio.dev821064.app954568.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			else if ("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. Non-empty text is blanked while the
				// service is stopped, unless the title currently shows the placeholder.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else
				{
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev821064.app954568.broadcast.ERROR".equals(action))
			{
				String errorText = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * When the service holds a list that is not equal to ours but isSameAs the new one, the
	 * service's current track carries over into the new list. The service's index is kept if it
	 * still points at the item being played; otherwise the item is looked up by identity and then
	 * by URL. A list that isSameAs fails returns without changing anything. When the service holds
	 * no list, the new list is handed over without any state copy.
	 */
	private void syncServicePlaylist(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.refreshState();

				if (!serviceList.isEqualTo(currentPlaylist))
				{
					if (!serviceList.isSameAs(playlist))
						return;

					//
					// Keep the item that the service is playing as the current one.
					//
					int trackIndexFromServiceList = serviceList.getCurrentIndex();
					// Example: service index 3 while the service now plays the item at URL u. The
					// index no longer matches, so indexOf, and then indexOfUrl(u), finds the track
					// in the new list. If neither finds it, the index stays at -1 and the new
					// list's current index is left unchanged.
					if (trackIndexFromServiceList == -1 ||
							!AudioItem.areSame(serviceList.getItem(trackIndexFromServiceList), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndexFromServiceList = playlist.indexOf(currentItem);
							if (trackIndexFromServiceList == -1)
								trackIndexFromServiceList = playlist.indexOfUrl(currentItem.url);
						}
						else
							trackIndexFromServiceList = -1;
					}

					if (playlist.isValidIndex(trackIndexFromServiceList))
						playlist.setCurrentIndex(trackIndexFromServiceList);
				}

				playlist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's list, apply the saved modes, sync with the
	 * service and refresh the rows and icons. LOADED also re-saves the list and restores the pause
	 * blink. EXPANDED stops the refresh animation. NOT_LOADED falls back to expanding from
	 * resources, and an expand error also stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev821064.app954568.Audio516207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is computed before currentPlaylist is replaced, so it compares the
				// service's list with the old list. It is also true when the service holds no
				// list.
				boolean playCurrentPlaylist = false;

				if (audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					playCurrentPlaylist = (serviceList == null || serviceList.isSameAs(currentPlaylist));
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio516207_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylistFile();

					if (playCurrentPlaylist)
					{
						// playCurrentPlaylist can be true only when audioService was non-null
						// above.
						audioService.setPlaylist(currentPlaylist);
						audioService.resumePosition = 0;
					}

					refreshPlaybackUi();
					if (audioService != null)
					{
						if (isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
						{
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev821064.app954568.Audio516207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				startPlaylistExpand();
			}
			else if ("com.mivorio.dev821064.app954568.Audio516207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playCurrentPlaylist = false;

				if (audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					playCurrentPlaylist = (serviceList == null || serviceList.isSameAs(currentPlaylist));
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio516207_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playCurrentPlaylist)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev821064.app954568.Audio516207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.mivorio.dev821064.app954568.Audio516207.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS");
				if (msg != null)
				{
					// The status extra must be a PlaylistStatus name; valueOf throws on any other
					// string.
					PlaylistStatus status = PlaylistStatus.valueOf(msg);
					switch (status)
					{
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Each tick flips the current-time view between visible and invisible. stopBlink stops the
	 * timer and leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public void onPlaylistItemClick(int position)
	{
		// RecyclerView reports NO_POSITION (-1) for a row that is no longer bound, so negative
		// positions are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onPlaylistItemContextMenu(ContextMenu menu, int position)
	{
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
		{
			AudioItem selectedItem = currentPlaylist.getItem(position);
			if (selectedItem != null)
			{
				menu.setHeaderTitle(selectedItem.title);

				menu.add(GROUP_TRACK_INFO,
						position,
						Menu.NONE,
						R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (showRingtoneMenu && hasTelephony())
			{
				menu.add(GROUP_SET_RINGTONE,
						position,
						Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}

			if (showNotificationMenu)
			{
				menu.add(GROUP_SET_NOTIFICATION_SOUND,
						position,
						Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmMenu)
			{
				menu.add(GROUP_SET_ALARM_SOUND,
						position,
						Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}

			if (showShareMenu)
			{
				menu.add(GROUP_SHARE_MENU,
						position,
						Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Inflates the control bar stub, wires the buttons, sets up the list and restores saved dialog
	 * and refresh state. If the playlist manager is idle, resource-backed lists are loaded through
	 * it (maxAge 0 while track info is shown or pending, otherwise 24 hours), and any other list
	 * is built synchronously from resources. If the manager is busy, the screen waits for its
	 * broadcasts and starts the refresh animation when an expand is running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio516207_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			android.view.View inflated = stub.inflate();
			if (inflated == null)
			{
				//
				// Not sure what to do if we cannot show the view.
				//
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton control = (ImageButton) findViewById(R.id.prev);
		if (control != null)
		{
			control.setOnClickListener(this);
		}

		control = (ImageButton) findViewById(R.id.next);
		if (control != null)
		{
			control.setOnClickListener(this);
		}

		control = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (control != null)
		{
			control.setOnClickListener(this);
		}
		control = (ImageButton) findViewById(R.id.indicator_repeat);
		if (control != null)
		{
			control.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list view is used without a null check, so the content layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appInfoId == -1)
			appInfoId = AppInfo.getAppNameResId(this);

		boolean retrievingInfoFromState = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			retrievingInfoFromState = pendingItem != null;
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
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Extras are read only on a fresh start, so recreation after rotation does not replay
		// auto-play.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		if (!Audio516207_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio516207_track_types, R.array.Audio516207_track_files);
			// The refresh menu item appears only for resource-backed lists, because only those can
			// be re-expanded.
			if (playlistExpandable)
			{
				needRefreshAction = true;

				//
				// If we aren't showing the dialog, use a wide age for the previous playlist.
				//
				loadPlaylist(showingTrackInfo || retrievingInfoFromState ? 0 : HOUR_24);
			}
			else
			{
				// Non-expandable lists are built synchronously and shown at once, with no manager
				// round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.prefix = "Audio516207/playlist_954568_821064_516207";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio516207_track_files,
						R.array.Audio516207_track_titles,
						R.array.Audio516207_track_descriptions,
						R.array.Audio516207_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = this.getClass().getName();
				currentPlaylist = tracks.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// With saved state, playlistExpandable and needRefreshAction were already restored
			// from the bundle.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio516207_track_types, R.array.Audio516207_track_files);
			}

			if (Audio516207_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// White makes applyToolbarColors derive the colors from the toolbar theme until
		// onToolbarSwatchReady supplies real colors.
		applyToolbarColors(Color.WHITE);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean rc = super.onCreateOptionsMenu(inflater, menu, false);

		return rc;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;

				MenuItem selectedItem = shuffleSubMenu.findItem(itemId);
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId;
				switch (mode)
				{
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem selectedItem = repeatSubMenu.findItem(itemId);
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}

		boolean rc = super.onPrepareOptionsMenu(menu);
		return rc;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share:
			{
				String nowPlaying = "";
				// When the service is prepared, its text is used even if empty, and the list's
				// current item is not consulted. An empty result still gets the app-name fallback
				// below.
				if (audioService != null && audioService.isPrepared())
				{
					nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0)
					{
						if (!nowPlaying.equals(getString(R.string.no_track)))
							nowPlaying = getString(R.string.listening_to, nowPlaying);
						else
							nowPlaying = "";
					}
					else
						nowPlaying = "";

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.hasWebUrl())
					{
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += audioItem.url;
					}
				}
				else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
				{
					AudioItem item2 = currentPlaylist.getCurrentItem();
					nowPlaying = getListeningToText(item2);
				}

				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.refresh:
			{
				savePlaylistState();
				startPlaylistExpand();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle items are handled here and do not reach the superclass.
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = true;
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
					handled = false;
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
					handled = false;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
					handled = false;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, Audio516207.this, audioService.getClass()));

				handled = true;
				break;
			}


			default:
				handled = false;
				break;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		boolean rc = true;

		switch (item.getItemId())
		{
			// Item ID -1 goes to the superclass. Every other item ID is a track position, set in
			// onPlaylistItemContextMenu.
			case -1:
				rc = super.onContextItemSelected(item);
				break;

			default:
				switch (item.getGroupId())
				{
					case GROUP_PLAY_TRACK:
					case GROUP_PLAY_TRACK_ALT_ID:
					{
						playTrack(item.getItemId());

						getEventName();
						getActivityTitleForAnalytics();

						rc = true;
						break;
					}

					// Stop and pause act only when the chosen row is the current index of the list
					// the service plays. Other rows are ignored.
					case GROUP_STOP_TRACK:
					{
						if (audioService != null &&
								currentPlaylist != null)
						{
							boolean currentTrackIsPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());
							currentTrackIsPlaying = currentTrackIsPlaying && currentPlaylist.isCurrentIndex(item.getItemId());

							if (currentTrackIsPlaying)
							{
								audioService.resumePosition = 0;
								audioService.setContinuePlayback(false);
								startService(new Intent(audioService.getStopAction(), null, Audio516207.this, audioService.getClass()));
							}
						}
						rc = true;
						break;
					}

					case GROUP_PAUSE_TRACK:
					{
						if (audioService != null &&
								currentPlaylist != null)
						{
							boolean currentTrackIsPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());
							currentTrackIsPlaying = currentTrackIsPlaying && currentPlaylist.isCurrentIndex(item.getItemId());

							if (currentTrackIsPlaying)
							{
								audioService.resumePosition = 0;
								audioService.setContinuePlayback(false);
								startService(new Intent(audioService.getPauseAction(), null, Audio516207.this, audioService.getClass()));
							}
						}
						rc = true;
						break;
					}

					// For the playing row, playback seeks to 0 and the cached progress resets. For
					// any other row, only the cached progress under the item key resets. The rows
					// are redrawn when either case applies.
					case GROUP_RESTART_TRACK:
					{
						if (audioService != null &&
								currentPlaylist != null)
						{
							boolean currentTrackIsPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());
							currentTrackIsPlaying = currentTrackIsPlaying && currentPlaylist.isCurrentIndex(item.getItemId());

							boolean restarted = false;
							if (currentTrackIsPlaying)
							{
								audioService.resumePosition = 0;
								audioService.setContinuePlayback(false);

								int progress = 0;
								audioService.seekTo(progress);

								if (cacheService != null)
									cacheService.setProgress(currentPlaylist.getItemKey(item.getItemId()), 0);
								restarted = true;
							}
							else if (cacheService != null)
							{
								cacheService.setProgress(currentPlaylist.getItemKey(item.getItemId()), 0);
								restarted = true;
							}

							if (restarted)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
						rc = true;
						break;
					}

					// A bound cache service takes the download directly. Otherwise the service is
					// started with a DOWNLOAD intent with autoplay off.
					case GROUP_CACHE_TRACK:
					{
						if (currentPlaylist != null)
						{
							AudioItem item2 = currentPlaylist.getItem(item.getItemId());
							if (item2 != null && item2.isCacheable())
							{
								if (!item2.type.isLiveStream())
								{
									if (cacheService != null)
										cacheService.download(item2.url);
									else
									{
										Intent intent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", item2.url);
										intent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);
										startService(intent);
									}
									rc = true;
								}
							}
						}
						break;
					}

					case GROUP_DELETE_CACHED_TRACK:
					{
						if (currentPlaylist != null)
						{
							AudioItem item2 = currentPlaylist.getItem(item.getItemId());
							if (item2 != null)
							{
								if (cacheService != null)
									cacheService.deleteCache(item2.url);
								else
								{
									Intent intent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", item2.url);
									startService(intent);
								}
								rc = true;
							}
						}
						break;
					}

					case GROUP_STOP_CACHED_TRACK:
					{
						if (currentPlaylist != null && cacheService != null)
						{
							AudioItem item2 = currentPlaylist.getItem(item.getItemId());
							if (item2 != null)
							{
								cacheService.cancelDownload(item2.url);
								rc = true;
							}
						}
						break;
					}

					// Builds a play intent for this row and wraps it in a PendingIntent with a new
					// request code, so separate requests are not merged into one PendingIntent. A
					// PendingIntent wrapping the playlist load intent travels inside it. The cache
					// service fires the play intent after the download.
					case GROUP_CACHE_AND_PLAY_TRACK:
					{
						if (currentPlaylist != null)
						{
							AudioItem item2 = currentPlaylist.getItem(item.getItemId());
							if (item2 != null &&
									item2.isCacheable() &&
									!item2.type.isLiveStream())
							{
								int requestCode = IdGenerator.next();

								Playlist pl = currentPlaylist;
								String title = item2.title;
								Intent playbackIntent = new Intent("com.mivorio.dev821064.app954568.audio.action.PLAY",
										null, this, AudioService.class);
								playbackIntent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", item.getItemId());
								playbackIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
								if (pl != null)
									playbackIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_ID", pl.id);
								playbackIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX",
										Audio516207_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
								{
									playbackIntent.putExtra("com.mivorio.dev821064.app954568.extra.TITLE", title);
								}
								Intent playlistIntent = Audio516207_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
								playbackIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
								// If getService returns null, the error toast is shown and no
								// download is started.
								PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);
								if (autoPlayIntent != null)
								{
									if (cacheService != null)
										cacheService.download(item2.url, false, true, autoPlayIntent);
									else
									{
										Intent intent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", item2.url);
										intent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT", autoPlayIntent);
										startService(intent);
									}

									getEventName();
									getActivityTitleForAnalytics();
								}
								else
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								rc = true;
							}
						}
						break;
					}

					// Only the item is recorded here. Showing DIALOG_WAITING triggers
					// onPrepareDialog, which picks the fetch task for the item.
					case GROUP_TRACK_INFO:
					{
						if (currentPlaylist != null)
						{
							AudioItem item2 = currentPlaylist.getItem(item.getItemId());
							if (item2 != null)
							{
								item2.type.isLiveStream();

								pendingItem = item2;
								showDialog(DIALOG_WAITING);
							}
						}
						rc = true;
						break;
					}

					// The permission chain runs in two steps: system write settings first, through
					// requestWriteSettings and onActivityResult, then storage permission in
					// setSoundWithPermission. The same pattern applies to notification and alarm
					// sounds.
					case GROUP_SET_RINGTONE:
					{
						if (showRingtoneMenu)
						{
							if (canWriteSettings())
							{
								setSoundWithPermission(REQUEST_RINGTONE, item.getItemId());
								rc = true;
							}
							else
							{
								requestWriteSettings(REQUEST_RINGTONE, item.getItemId());
								rc = true;
							}
						}
						break;
					}

					case GROUP_SET_NOTIFICATION_SOUND:
					{
						if (showNotificationMenu)
						{
							if (canWriteSettings())
							{
								setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, item.getItemId());
								rc = true;
							}
							else
							{
								requestWriteSettings(REQUEST_NOTIFICATION_SOUND, item.getItemId());
								rc = true;
							}
						}
						break;
					}

					case GROUP_SET_ALARM_SOUND:
					{
						if (showAlarmMenu)
						{
							if (canWriteSettings())
							{
								setSoundWithPermission(REQUEST_ALARM_SOUND, item.getItemId());
								rc = true;
							}
							else
							{
								requestWriteSettings(REQUEST_ALARM_SOUND, item.getItemId());
								rc = true;
							}
						}
						break;
					}

					// Shares the text for this row's item, or the app-name text when the item
					// yields none. Missing list or item shows a toast and leaves rc unchanged.
					case GROUP_SHARE_MENU:
					{
						if (showShareMenu)
						{
							String nowPlaying = "";

							Intent intent = null;
							if (currentPlaylist != null)
							{
								AudioItem item2 = currentPlaylist.getItem(item.getItemId());
								if (item2 != null)
								{
									nowPlaying = getListeningToText(item2);

									if (nowPlaying.length() == 0)
									{
										nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
									}

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
								}
								else
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							if (intent != null)
							{
								startActivity(intent);
								rc = true;
							}
						}
						break;
					}

					default:
						rc = super.onContextItemSelected(item);
						break;
				}
				break;
		}

		return rc;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.resumePosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, Audio516207.this, audioService.getClass());
					int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
					Audio516207.this.startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, Audio516207.this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, Audio516207.this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, Audio516207.this, audioService.getClass()));
				}
				else
				{
					if (currentPlaylist != null)
					{
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, Audio516207.this, audioService.getClass()));
				}
				else
				{
					if (currentPlaylist != null)
					{
						currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE and shows the new state in a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF and announces each
				// step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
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

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving in onPause stores the scroll position and current track before the activity can
		// be stopped or killed.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// The info task is cancelled so it cannot post a dialog to a destroyed activity. Dropping
		// audioService keeps callbacks that run later from using the service.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only resource-backed lists are rebuilt when the activity returns. An EXPANDED status
		// re-expands, and a SAVED status reloads the file with the 24-hour limit.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio516207_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(HOUR_24);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// retainingInstance is set during a configuration change and cleared again in onPause.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The keys match the ones onCreate reads, including "LastBad7Html". The info dialog's
		// scroll offset is read from the live view only while the dialog is showing; otherwise the
		// last stored value is saved.
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && infoView != null)
		{
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio516207_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A background color of -1 means no swatch, so the control bar keeps its color. The text
		// color is applied either way.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onStop()
	{
		// Saves the list when it is resource-backed and the manager is neither saving nor
		// expanding. It then cancels the cache task, unbinds both services, unregisters the three
		// receivers, stops blinking and forgets cached views. onStart redoes the bindings and
		// registrations.
		super.onStop();

		if (playlistExpandable && !Audio516207_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistFile();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Checking bindRequested as well covers a binding whose connection callback has not
		// arrived yet.
		if (serviceBound || bindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		stopBlink();

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onStart()
	{
		// Binds the playback service with a START intent and binds the cache service, each only
		// when it is not already bound or requested. It then registers the playback, ringtone and
		// playlist receivers on the local broadcast manager and refreshes the controls from the
		// current service state.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev821064.app954568.audio.action.START", null, Audio516207.this, AudioService.class);
			intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound alongside, so the cache actions of the row menu reach it.
		if (!cacheBound)
		{
			cacheBound = bindService(new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev821064.app954568.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev821064.app954568.Audio516207.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev821064.app954568.Audio516207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev821064.app954568.Audio516207.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev821064.app954568.Audio516207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev821064.app954568.Audio516207.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void refreshPlaybackUi()
	{
		// The seek bar is enabled only while the service plays this list. A prepared player sets
		// the maximum to the duration, restores the title unless it shows something else, shows
		// position and total (a -1 reading shows 0:00) and, while playing, polls the position
		// every second. Otherwise everything resets to the no_track placeholder.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			boolean enabled = audioService != null && isPlayingCurrentPlaylist();
			seekBar.setEnabled(enabled);

			if (enabled)
			{
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						// Unless the title is temporarily something else, restore it.
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getPosition();
					String timeText;
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						timeText = TimeFormatter.format(progress);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					progress = audioService.getDuration();
					timeText = progress != -1 ? TimeFormatter.format(progress) : "0:00";
					setTotalTimeText(timeText);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
					seekBar.setProgress(0);

				// Seeks only for changes made by the user, and only while the service plays this
				// list. The time text follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar,
					                              int progress,
					                              boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								boolean isPlayingCurrentList = isPlayingCurrentPlaylist();
								if (isPlayingCurrentList)
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{

					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Updates the seek bar and time, then reschedules itself one second later while the service is
	 * playing. A pause or stop ends the polling.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getPosition();
					String timeText;
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						timeText = TimeFormatter.format(progress);
					}
					else
					{
						seekBar.setProgress(progress);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Stops blinking and makes the time visible. Nothing happens until the time view has been
	 * looked up.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				infoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(final DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});
				return builder.create();
			}

			case DIALOG_WAITING:
			{
				ProgressDialog progress = new ProgressDialog(this);
				String message = getString(R.string.getting_track_info);
				progress.setMessage(message);
				progress.setIndeterminate(true);

				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							if (pendingFd != null)
							{
								try
								{
									pendingFd.close();
								}
								catch (IOException e)
								{
									// already closed
								}
								pendingFd = null;
							}
							trackInfoTask = null;

							pendingItem = null;
							removeDialog(DIALOG_WAITING);
						}
					}
				});

				return progress;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && infoView != null)
			{
				TextView text;

				text = (TextView) infoView.findViewById(R.id.title_text);
				if (text != null)
				{
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					text.setText(title);
				}

				View view = infoView.findViewById(R.id.artist_heading);
				View line = infoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) infoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
						view.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				view = infoView.findViewById(R.id.album_heading);
				line = infoView.findViewById(R.id.album_line);
				textView = (TextView) infoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
						view.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				view = infoView.findViewById(R.id.year_heading);
				line = infoView.findViewById(R.id.year_line);
				textView = (TextView) infoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
						view.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				view = infoView.findViewById(R.id.shoutcast_heading);
				line = infoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) infoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
						view.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				view = infoView.findViewById(R.id.description_heading);
				line = infoView.findViewById(R.id.description_line);
				textView = (TextView) infoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						// The saved offset lets a dialog recreated after rotation reopen at the
						// same place. showTrackInfo sets it to 0 for a new item.
						if (scrollView != null)
						{
							//
							// Restore the current position.
							// This must be done asynchronously using a post.
							//
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (view != null)
						view.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_WAITING)
		{
			if (pendingItem != null)
			{
				final AudioItem requestedAudioItem = pendingItem;

				// A live-stream URL is fetched only when it is not the one recorded in
				// lastBadHtml. A recorded URL goes straight to the item's own data.
				if (requestedAudioItem.type.isLiveStream())
				{
					boolean run = isNewHtml(requestedAudioItem.url);
					if (run)
					{
						pendingItem = requestedAudioItem;

						trackInfoTask = new TrackInfoFetchTask(new TrackInfoTask.Listener()
						{
							@Override
							public final void onTrackInfoReady(TrackInfo2 info)
							{
								// An empty or failed result records the URL, so asking again for
								// the same stream skips the network fetch.
								if (info == null || info == TrackInfo2.empty())
									lastBadHtml = requestedAudioItem.url;

								showTrackInfo(requestedAudioItem, info);
							}

							// A failed fetch counts as an empty result.
							@Override
							public final void onTrackInfoFailed()
							{
								onTrackInfoReady(TrackInfo2.empty());
							}
						});

						trackInfoTask.execute(new String[] { requestedAudioItem.url });
					}
					else
					{
						//
						// This stream already failed, so show what we have.
						//
						showTrackInfo(requestedAudioItem, TrackInfo2.empty());
					}
				}
				else if (requestedAudioItem.isAsset())
				{
					pendingItem = requestedAudioItem;

					trackInfoTask = new AssetInfoTask(new TrackInfoTask.Listener()
					{
						@Override
						public final void onTrackInfoReady(TrackInfo2 info)
						{
							showTrackInfo(requestedAudioItem, info);
						}

						// A failed read shows the item's own data.
						@Override
						public final void onTrackInfoFailed()
						{
							onTrackInfoReady(TrackInfo2.empty());
						}
					});

					// A non-empty playlist folder is prefixed to the item URL, for example folder
					// "music" and URL "a.mp3" open "music/a.mp3".
					String streamUrl = null;
					try
					{
						streamUrl = requestedAudioItem.url;
						String albumFolder = currentPlaylist != null ? currentPlaylist.audioFolder : null;
						if (albumFolder != null && !"".equals(albumFolder))
							streamUrl = albumFolder + "/" + streamUrl;
						pendingFd = getAssets().openFd(streamUrl);
						trackInfoTask.execute(new android.content.res.AssetFileDescriptor[] { pendingFd });
					}
					catch (IOException e)
					{
						e.printStackTrace();

						trackInfoTask = null;
						pendingItem = null;

						// A failed asset open clears the pending state and closes the waiting
						// dialog in a posted step, after onPrepareDialog has returned.
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									// Unable to read data.  Abort.
									removeDialog(DIALOG_WAITING);
								}
							});
						}
					}
				}
				else
				{
					// Any other item, neither a live stream nor an asset, is read from its URL by
					// StreamInfoTask. A failed read falls back to an empty result, so the item's
					// own title and description are still shown.
					pendingItem = requestedAudioItem;

					trackInfoTask = new StreamInfoTask(new TrackInfoTask.Listener()
					{
						@Override
						public final void onTrackInfoReady(TrackInfo2 info)
						{
							showTrackInfo(requestedAudioItem, info);
						}

						// A failed read shows the item's own data.
						@Override
						public final void onTrackInfoFailed()
						{
							onTrackInfoReady(TrackInfo2.empty());
						}
					});
					trackInfoTask.execute(new String[] { requestedAudioItem.url });
				}
			}
			else
			{
				// Without a pending item there is nothing to fetch, so the waiting dialog is
				// removed in a posted step.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DIALOG_WAITING);
						}

					});
				}
			}
		}
	}

	/**
	 * Clears the fetch state at once, then on the main thread closes the waiting dialog, fills the
	 * info fields and opens the info dialog. With a real result, the title is the item title, two
	 * line breaks and the song title (just the item title when the song title is empty), and a
	 * block of status, listener and bitrate lines is built. Otherwise only the item title and
	 * description are shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		trackInfoTask = null;
		pendingItem = null;
		pendingFd = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_WAITING);

					String shoutcast;

					if (info != null && info != TrackInfo2.empty())
					{
						String newLine = System.getProperty("line.separator");
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() :
								item.title;

						shoutcast = getString(info.online != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + newLine;
						shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
						shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
						shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
						shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;

					// Artist, album and year are always cleared, so onPrepareDialog hides those
					// three sections for every item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}
}
