/*
 * Shows a list of audio tracks and drives playback through a bound AudioService. It sends the
 * service play, pause, stop, previous and next intents, and it updates the seek bar, time labels,
 * title and play/pause buttons from the service's local broadcasts. The list is either built at
 * once from resource arrays or loaded, expanded and saved through Audio515806_PlaylistManager;
 * that manager's broadcasts swap in the new list and hand it to the service. A second bound
 * AudioCacheService handles the per-row download, cancel, rewind and delete actions. Shuffle and
 * repeat modes persist in shared preferences and are copied onto both the local and the service
 * playlist. Services and receivers are bound in onStart and released in onStop.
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
import android.support.v7.app.AlertDialog;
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

public class Audio515806 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * The value -1 means the app name resource has not been looked up yet. onCreate fills it from
	 * AppInfo.getAppNameResId. The share paths use it to build the fallback "listening to" text
	 * from the app name.
	 */
	int appId = -1;
	/**
	 * pendingType and pendingIndex hold a sound request while a permission prompt is open: type 1
	 * is ringtone, 2 notification and 3 alarm, as in the context menu groups, and -1 in both means
	 * none. startSaveToStorage and requestWriteSettingsPermission set them, and every result,
	 * cancel or negative button resets them. pendingType is also passed as the request code to
	 * requestPermissions, which is how onRequestPermissionsResult knows which sound type was asked
	 * for.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Refreshed from PodcastPreferences each time onStart runs, so the value set here only holds
	 * until the first start.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	
	/**
	 * Created lazily by showToast and then reused. Each new message replaces the text of the same
	 * Toast instance instead of building another one.
	 */
	private Toast toast = null;
	
	/**
	 * primaryColor tints the play, pause, previous and next buttons, the title and time labels,
	 * and the shuffle/repeat indicators when active. secondaryColor tints the indicators when
	 * inactive. Both keep these defaults until applyToolbarColors runs from onCreate or
	 * onToolbarSwatchReady.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	
	private static boolean enabled = true;
	
	/**
	 * bindPending is set as soon as bindService is called, and serviceConnected is set only in
	 * onServiceConnected. onStop unbinds when either is true, so a bind still in flight is
	 * released too. onStart skips binding while either is set, which avoids a second bind.
	 */
	private boolean serviceConnected = false;
	private boolean bindPending = false;
	/**
	 * These flags gate both the context menu entries added in onPlaylistItemContextMenu and their
	 * handling in onContextItemSelected. With canShare false, share rows are neither offered nor
	 * acted on.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = false;
	/**
	 * Read in onCreateOptionsMenu: when true the share item is forced onto the toolbar as an
	 * action; when false the item is removed from the menu.
	 */
	private boolean showShareAction = false;
	private boolean titleBlinkOn = false;

	/**
	 * Taken from the binder in playbackConnection. It is null until the first connection and
	 * cleared only in onDestroy, so almost every control path checks it before use.
	 */
	private AudioService audioService;
	/**
	 * Set from bindService's return value in onStart and again on connection. onStop uses it to
	 * decide whether cacheConnection must be unbound.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private CacheSession cacheSession;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PlaybackSyncTask syncTask;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Created with the no-argument constructor while the activity is built, so it posts to the
	 * main thread. Fetch callbacks use it to remove and show dialogs there.
	 */
	private final Handler mainHandler = new Handler();

	private int toolbarColor;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private View trackInfoView;

	/**
	 * The trackInfo fields hold the text of the track info dialog. fillTrackInfo writes them and
	 * onPrepareDialog(2) reads them. They are saved and restored through the instance state
	 * bundle, so the dialog can be filled again after the activity is recreated. trackInfoScrollY
	 * restores the description's scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. Fetch listeners compare their own item with it and
	 * drop a result once it has been cleared or replaced, for example after the progress dialog is
	 * cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * currentTask is the running info fetch and currentFd is the asset descriptor opened for it.
	 * The progress dialog's cancel listener cancels the one and closes the other. showTrackInfo
	 * clears both references.
	 */
	TrackInfoTask currentTask;
	AssetFileDescriptor currentFd;
	/**
	 * URL of the last live stream whose info fetch failed. isNewHtml compares against it, so
	 * asking again for the same stream shows empty info at once instead of fetching again.
	 */
	volatile String lastBadHtml;
	/**
	 * True while track info dialog 2 is meant to be visible. onPrepareDialog fills that dialog
	 * only when this is set; the OK button and cancel clear it, and it survives recreation through
	 * the bundle.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;

	private TextView titleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private int rotation = -1;
	/**
	 * Set when a non-configuration instance is being retained and reset in every onPause.
	 */
	private boolean retainedConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Non-null only while the options menu holds the refresh item, that is when needRefresh is
	 * true. startRefreshAnimation expands its action view. If the menu is not built yet, it sets
	 * startProgressWhenReady instead, and onCreateOptionsMenu starts the animation later.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the track resource arrays call for a playlist that goes through
	 * Audio515806_PlaylistManager. It decides whether onStop saves the list and whether onRestart
	 * reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	private boolean startProgressWhenReady;
	/**
	 * autoPlayTrack is the index from the launching intent's "AutoPlayTrack" extra, or -1.
	 * autoPlayPending asks for track 0 instead. Either request is consumed the first time
	 * refreshList or onServiceConnected sees both a playlist and a service.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * Keeps the refresh item in the options menu. onCreate sets it for expandable playlists, and
	 * it is saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * A single checker shared by every instance, used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();

	/**
	 * Builds the event name for this activity type.
	 */
	private static String getEventName()
	{
		// Lower-cases the literal and appends a suffix, so the result is "audio_event".
		String lowerCaseName = "Audio".toLowerCase();
		return lowerCaseName + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio515806_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Returns the parent class names from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		// A null view has no id to dispatch on, so it is ignored.
		if (v == null)
			return;
		
		final int id = v.getId();
		// Play hands this activity's playlist to the service and clears its resume position. It
		// then starts the play action at the playlist's current index, or 0 without a playlist.
		// The intent targets the service's runtime class, so the same service instance handles the
		// command.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
				startService(intent);
				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// When the service is on this playlist, the service moves to the previous track.
			// Otherwise only the local cursor moves and the rows are redrawn, so the highlight
			// changes without starting playback.
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null)
						recyclerAdapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			// Same split as previous: the service advances when it owns this playlist, otherwise
			// the local cursor advances with reason MANUAL.
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null)
						recyclerAdapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Two-state toggle: SEQUENTIAL turns into SHUFFLE, and any other mode turns back into
			// SEQUENTIAL. Each change shows a toast.
			Playlist.ShuffleMode current = getShuffleMode();
			if (current == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the new
			// mode each time.
			Playlist.RepeatMode current = getRepeatMode();
			switch (current) {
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

	/**
	 * A titleColor of -1 asks for the contrast colour of the toolbar theme. If that theme
	 * attribute resolves to 0, primaryColor keeps its previous value. secondaryColor is a blend of
	 * the theme colour and primaryColor, or equals primaryColor when there is no theme.
	 */
	private void applyToolbarColors(int titleColor)
	{
		// -1 means the color is taken from the toolbar theme
		if (titleColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
				this.primaryColor = ThemeUtils.contrastColor(ThemeUtils.getThemeColor(this, themeId));
		}
		else {
			primaryColor = titleColor;
		}

		secondaryColor = primaryColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			this.secondaryColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, themeId), primaryColor);

		// Each control is looked up and tinted only when it exists, so a layout that lacks a
		// control still works.
		View view;
		
		view = findViewById(R.id.play);
		if (view != null)
			((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		view = findViewById(R.id.pause);
		if (view != null)
			((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		view = findViewById(R.id.track_title);
		if (view != null)
			((TextView) view).setTextColor(primaryColor);
		
		view = findViewById(R.id.time_current);
		if (view != null)
			((TextView) view).setTextColor(primaryColor);

		view = findViewById(R.id.prev);
		if (view != null)
			((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		view = findViewById(R.id.next);
		if (view != null)
			((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		view = findViewById(R.id.indicator_shuffle);
		if (view != null)
			((ImageView) view).setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		view = findViewById(R.id.indicator_repeat);
		if (view != null)
			((ImageView) view).setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		view = findViewById(R.id.time_total);
		if (view != null)
			((TextView) view).setTextColor(primaryColor);
		
	}

	/**
	 * Continues a pending ringtone request once the write settings screen returns.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Request code 50 is the one requestWriteSettingsPermission passes to
		// startActivityForResult. The result code is ignored; the permission is checked again
		// directly. If it is now granted and a request is stored, the save resumes with the stored
		// type and index. Otherwise the stored request is dropped.
		if (requestCode == 50) {
			boolean canWrite = canWriteSettings();
			if (canWrite) {
				if ((pendingType != -1) && (pendingIndex != -1)) {
					startSaveToStorage(pendingType, pendingIndex);
				}
			}
			else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}		
		
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Called when an item in the context menu is selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent intent = null;
		// The item id carries the playlist row index, because onPlaylistItemContextMenu adds
		// entries with the index as item id. The group id selects the action. Id -1 is passed to
		// the superclass.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			case 1:		// ringtone
				// Ringtone, notification and alarm first need the system write-settings
				// permission. Without it, a confirm dialog leads to the settings screen and
				// onActivityResult continues the request. With it, startSaveToStorage goes on to
				// the storage permission check.
				if (canSetRingtone) {
					boolean hasPermission = canWriteSettings();
					if (hasPermission)
						startSaveToStorage(1, index);
					else
						requestWriteSettingsPermission(1, index);
					return true;
				}
				break;
			case 2:		// notification
				if (canSetNotification) {
					boolean hasPermission = canWriteSettings();
					if (hasPermission)
						startSaveToStorage(2, index);
					else
						requestWriteSettingsPermission(2, index);
					return true;
				}
				break;
			case 3:		// alarm
				if (canSetAlarm) {
					boolean hasPermission = canWriteSettings();
					if (hasPermission)
						startSaveToStorage(3, index);
					else
						requestWriteSettingsPermission(3, index);
					return true;
				}
				break;
			// The share text comes from describeItem, or falls back to "listening to" with the app
			// name when the item gives no text. Missing playlist or item shows an error toast and
			// no chooser is started.
			case 4:		// share
				if (canShare) {
					if (playlist != null) {
						AudioItem i = playlist.getItem(index);
						if (i != null) {
							String text = describeItem(i);
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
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
						return true;
					}
				}
				break;
			case 6:		// track info
				// Only records the item and shows progress dialog 3. The actual fetch starts in
				// onPrepareDialog(3).
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			// Only for cacheable items that are not live streams. This builds a PendingIntent
			// that, once the cache service fires it after the download, starts AudioService
			// playing this index of this playlist. It also carries a second PendingIntent that
			// reloads the playlist JSON. Each PendingIntent gets a fresh IdGenerator request code,
			// because with flag 0 an existing pending intent with the same request code and an
			// equal intent would be returned with its old extras.
			case 11:	// download & autoplay
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							final int requestCode = IdGenerator.next();
							final Playlist p = playlist;
							final String title = audioItem.title;
							final int currentTrack = index;
							
							final Intent playIntent = new Intent("com.mivorio.dev821064.app954568.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", currentTrack);
							playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
							if (p != null)
								playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_ID", p.id);
							playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX", Audio515806_PlaylistManager.getPrefix());
							if ((title != null) && (title.isEmpty() == false))
								playIntent.putExtra("com.mivorio.dev821064.app954568.extra.TITLE", title);
							
							Intent loadPlaylistIntent = Audio515806_PlaylistManager.createLoadIntent(this, "Audio515806_playlist.json");
							PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
							playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
							
							PendingIntent playIntentPending = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playIntentPending != null) {
								// A bound cache service is called directly. Otherwise a DOWNLOAD
								// intent carrying the same URL, autoplay flag and pending intent
								// starts the service.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.url, false, true, playIntentPending);
								}
								else {
									Intent cacheIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
									cacheIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT", playIntentPending);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
				}
				return true;
			case 12:	// download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// Plain download without autoplay, again only for cacheable items that
							// are not live streams. It uses the bound service when there is one,
							// otherwise a start intent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url);
							}
							else {
								Intent cacheIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				return true;
			case 13:	// cancel download
				// Cancelling needs a bound cache service; there is no start-intent fallback, and
				// the item is consumed either way.
				if ((playlist != null) && (audioCacheService != null)) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				return true;
			case 14:	// select
			case 15:	// play
				// Select and play both start playback of the row.
				this.playTrack(index);
				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				return true;
			case 16:	// pause
				// Pause acts only when the row is the service's current track on this same
				// playlist. For any other row the item is consumed silently. Stop and rewind below
				// follow the same rule.
				if ((audioService != null) && (playlist != null)) {
					boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean isThisTrack = isThisPlaylist && playlist.isCurrentIndex(index);
					if (isThisPlaylist && isThisTrack) {
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
						Intent whatIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());	
						startService(whatIntent);
					}
					return true;
				}
				break;
			case 17:	// stop
				if ((audioService != null) && (playlist != null)) {
					boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean isThisTrack = isThisPlaylist && playlist.isCurrentIndex(index);
					if (isThisPlaylist && isThisTrack) {
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
						Intent whatIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());	
						startService(whatIntent);
					}
					return true;
				}
				break;
			case 18:	// rewind to start
				// Rewind seeks the service to 0 when the row is the current track. In either case
				// it resets the row's stored cache progress to 0 when the cache service is bound.
				// The rows are redrawn only if one of these happened.
				if ((audioService != null) && (playlist != null)) {
					boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean isThisTrack = isThisPlaylist && playlist.isCurrentIndex(index);
					if (isThisPlaylist && isThisTrack) {
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemKey(index), 0);
						}
						handled = true;
					}
					else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemKey(index), 0);
							handled = true;
						}
					}
					
					if (handled) {
						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:	// delete cached audio
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.url);
						}
						else {
							Intent cacheIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
							startService(cacheIntent);
						}
					}
				}
				return true;
			// Unknown groups go to the superclass.
			default:
				return super.onContextItemSelected(item);
			}
			// Every case that breaks out of the switch lands here. Even a disabled ringtone or
			// share entry is therefore reported as handled and never reaches the superclass.
			return true;
		}
		
		return super.onContextItemSelected(item);
	}

	/**
	 * Create the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio515806_activity_title);
		// The controls layout is inflated into the stub. NO_ID leaves the root view with the id
		// given inside the music_controls layout rather than one imposed by the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button;
		button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// The layout must contain R.id.recycler. This and many later paths use recyclerView
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1)
			appId = AppInfo.getAppNameResId(this);

		// Stays true unless the activity is restored with a track info fetch pending. It is one of
		// the two conditions that make the playlist load with a max age of 0.
		boolean firstLoad = true;
		if (savedInstanceState != null) {
			// These keys mirror those written in onSaveInstanceState. A restored status text is
			// put back on the title view at once.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				firstLoad = false;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		// Auto play is read only on a fresh start, not on recreation, so a rotation does not
		// restart the requested track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean loadFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		// When the manager is idle, an expandable list is loaded from its saved JSON with a max
		// age of 24 hours, 1000 × 60 × 60 × 24 = 86,400,000 ms. While track info is showing or a
		// fetch was pending, 0 is passed instead.
		if (Audio515806_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.resourcesLoaded(this,
					R.array.Audio515806_track_types,
					R.array.Audio515806_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long livePeriod = 1000L * 60L * 60L * 24L;	// 24 hours
				if (showingTrackInfo || !firstLoad)
					livePeriod = 0L;
				loadPlaylist(livePeriod);
			}
			else {
				// A list that is not expandable is built synchronously from four resource arrays,
				// with the stored shuffle and repeat modes, and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.prefix = "Audio515806/playlist_954568_821064_515806";
				builder = builder.fromResources(this,
						R.array.Audio515806_track_files,
						R.array.Audio515806_track_titles,
						R.array.Audio515806_track_descriptions,
						R.array.Audio515806_track_types
					); 
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else {
			// When the manager is already busy, only a fresh start recomputes the expandable flag;
			// a recreation keeps the restored one. The refresh animation resumes if an expansion
			// is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.resourcesLoaded(this,
						R.array.Audio515806_track_types,
						R.array.Audio515806_track_files);
				needRefresh = playlistExpandable;
			}
			
			boolean isPending = Audio515806_PlaylistManager.isExpanding(this);
			if (isPending)
				startRefreshAnimation();
		}

		// Makes the hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		
		// Passing -1 derives the colours from the toolbar theme until onToolbarSwatchReady
		// supplies real ones.
		this.applyToolbarColors(-1);
		
	}

	/**
	 * Creates the track info dialog (2) and the progress dialog shown while track info is loaded (3).
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		AlertDialog.Builder builder;

		switch (id) {
		// The info layout is inflated each time the dialog is created. trackInfoView is kept so
		// that onPrepareDialog and onSaveInstanceState can reach its views.
		case 2:
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which)
			    {
					Audio515806.this.showingTrackInfo = false;
			    }
			});
			
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					Audio515806.this.showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and closes the asset descriptor. An
			// IOException from close is ignored. Clearing pendingItem makes any late result be
			// dropped by the listener, and removeDialog(3) discards the cached dialog.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (Audio515806.this.currentTask != null) {
						Audio515806.this.currentTask.cancel(true);
						if (Audio515806.this.currentFd != null) {
							try {
								Audio515806.this.currentFd.close();
							}
							catch (IOException e) {
								// Already closed.
							}
						}
						Audio515806.this.currentTask = null;
						Audio515806.this.currentFd = null;
						Audio515806.this.pendingItem = null;
						Audio515806.this.removeDialog(3);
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
	
	/**
	 * Cleanup of resources when the activity is destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		// Unbinding and unregistering already happened in onStop. Here the running info fetch is
		// stopped and the service reference is dropped.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Called to create the options menu for the activity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When showShareAction is set, the share item is forced to show as an action with the
		// share icon. Otherwise it is removed from the menu.
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefresh is set. If startRefreshAnimation ran
		// before the menu existed, the animation starts now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Returns through the superclass's three-argument overload instead of the standard one.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Called when an item in the options menu is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId()) {
		// Share text uses the service's now-playing text when the service is prepared, ignoring
		// the "no track" placeholder, followed by a space and the item's web URL when it has one.
		// Without a prepared service, describeItem of the local current item is used. If both give
		// nothing, "listening to" with the app name is used.
		case R.id.share: {
			String text = "";
			if ((audioService != null) && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && (title.equals(this.getString(R.string.no_track)) == false))
					text = getString(R.string.listening_to, title);
				AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && audioItem.hasWebUrl()) {
					if (text.length() > 0)
						text = text + " ";
					text = text + audioItem.url;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				text = describeItem(playlist.getCurrentItem());
			}
			if (text.length() == 0)
				text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}
		// The scroll position is saved before re-expanding, so refreshList can scroll back to it
		// when the expanded list arrives.
		case R.id.refresh:
			savePosition();
			expandPlaylist();
			String eventName = getEventName();
			String activityTitle = getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track:
			// This entry always answers with the "no current track" toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = true;
			break;
		case R.id.repeat_mode_off:
			// The repeat entries need a playlist. Without one the item is left unhandled and
			// passed to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		
		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}
		
		return true;
	}

	/**
	 * Saves the list position when the activity is paused.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the first visible row for refreshList, plus the playlist state, to the activity
		// preferences.
		savePosition();
		retainedConfig = false;
	}

	/**
	 * Called when one of the Dialogs is about to be displayed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// Dialog 2 is filled only while showingTrackInfo is set. The title falls back to the
		// "track has no title" text. Each of the artist, album, year, shoutcast and description
		// sections shows its heading, divider line and text only when its string is non-empty, and
		// hides all three otherwise.
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				View view;
				View vertBar;
				TextView textView;
				
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title;
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						title = trackInfoTitle;
					else
						title = getString(R.string.track_has_no_title);
					titleText.setText(title);
				}
				
				view = trackInfoView.findViewById(R.id.artist_heading);
				vertBar = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (vertBar != null)
						vertBar.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (vertBar != null)
						vertBar.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				view = trackInfoView.findViewById(R.id.album_heading);
				vertBar = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (vertBar != null)
						vertBar.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (vertBar != null)
						vertBar.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				view = trackInfoView.findViewById(R.id.year_heading);
				vertBar = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (vertBar != null)
						vertBar.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (vertBar != null)
						vertBar.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				vertBar = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (vertBar != null)
						vertBar.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (vertBar != null)
						vertBar.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				view = trackInfoView.findViewById(R.id.description_heading);
				vertBar = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (vertBar != null)
						vertBar.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// Posted so the scroll runs after the dialog is laid out, when the
							// restored offset can be reached.
							scrollview.post(new Runnable() {
								@Override
								public void run()
								{
									scrollview.scrollTo(0, Audio515806.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (vertBar != null)
						vertBar.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
			}
		}
		else if (id == 3) {
			// Dialog 3 starts the fetch for pendingItem. A live stream uses TrackInfoFetchTask
			// unless its URL is the last failed one, in which case empty info is shown straight
			// away. An asset uses AssetInfoTask on a descriptor opened from the app assets.
			// Anything else uses StreamInfoTask.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					final String bodyHtml = audioItem.url;
					boolean newHtml = isNewHtml(bodyHtml);
					if (newHtml) {
	
						final AudioItem item = pendingItem = audioItem;
	
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							public void onTrackInfoReady(final TrackInfo2 result)
							{
								// The result is dropped if the request was cancelled or replaced,
								// or if the activity is finishing.
								if (item.equals(pendingItem) && !isFinishing())
									showTrackInfo(item, result);
							}
							public void onTrackInfoFailed()
							{
								// Remembers the failing URL so the next request for that stream
								// skips the fetch, then reports null info. fillTrackInfo treats
								// null as "title and description only".
								lastBadHtml = item.url;
								onTrackInfoReady(null);
							}
						};
		
						TrackInfoFetchTask task = new TrackInfoFetchTask(listener);
						currentTask = task;
						task.execute(new String[] { item.url });
					}
					else {
						TrackInfo2 trackInfo = TrackInfo2.empty();
						showTrackInfo(audioItem, trackInfo);
					}
				}
				else {
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						public void onTrackInfoReady(final TrackInfo2 trackInfo)
						{
							if (audioItem.equals(pendingItem) && !isFinishing())
								showTrackInfo(audioItem, trackInfo);
						}
						public void onTrackInfoFailed()
						{
							onTrackInfoReady(null);
						}
					};

					this.pendingItem = audioItem;
					
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						currentTask = task;
						AssetFileDescriptor afd;
						try {
							String assetPath = audioItem.url;
							
							// Example: audioFolder "sounds" and URL "a.mp3" open "sounds/a.mp3". A
							// null or empty folder opens the URL as it stands.
							String audioFolder = (playlist != null) ? playlist.audioFolder : null;
							if ((audioFolder != null) && !"".equals(audioFolder))
								assetPath = audioFolder + '/' + assetPath;
							
							afd = getAssets().openFd(assetPath);
							currentFd = afd;
							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run()
									{
										Audio515806.this.removeDialog(3);
										TrackInfo2 trackInfo = TrackInfo2.empty();
										Audio515806.this.showTrackInfo(audioItem, trackInfo);
									}
								});
							}
						}
					}
					else {
						StreamInfoTask task = new StreamInfoTask(listener);
						currentTask = task;
						task.execute(new String[] { audioItem.url });
					}
					
				}
			}
			else {
				// Without a pending item, for example after a restore where none was saved,
				// nothing is fetched and the progress dialog is removed on a later turn of the
				// main loop.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run()
						{
							Audio515806.this.removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry that matches the stored shuffle mode: SEQUENTIAL marks "off",
		// and any other mode marks "on".
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode); 
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				int selectedId;
				Playlist.ShuffleMode shuffleMode = getShuffleMode(); 
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					selectedId = R.id.shuffle_mode_off;
				else
					selectedId = R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(selectedId);
				if (item != null)
					item.setChecked(true);
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode); 
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				int selectedId;
				Playlist.RepeatMode repeatMode = getRepeatMode(); 
				// Any mode without its own case falls back to marking "off".
				switch (repeatMode) {
				case OFF:
				default:
					selectedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					selectedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					selectedId = R.id.repeat_mode_all;
					break;
				}
				MenuItem item = subMenu.findItem(selectedId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called with the result of the storage permission request; the request code is the sound type request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the sound type that startSaveToStorage passed to requestPermissions.
		// A grant maps 1, 2 and 3 to the RingtoneManager ringtone, notification and alarm types
		// for the stored row.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// The stored request is cleared after every result, granted or not, and also for request
		// codes handled by the superclass.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable lists this re-syncs with the manager after a restart. EXPANDED status
		// triggers a fresh expansion, and SAVED reloads the file with the 24-hour max age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio515806_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				long livePeriod = 1000L * 60L * 60L * 24L;	// 24 hours
				loadPlaylist(livePeriod);
			}
		}
		
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog state and the player status.
	 */
	@Override
	public void onSaveInstanceState(Bundle b)
	{
		super.onSaveInstanceState(b);
		// The scroll offset is captured only while the dialog is shown and its view exists.
		// Otherwise the key is not written and onCreate restores the default of 0.
		if (pendingItem != null)
			b.putParcelable("GettingTrackInfo", pendingItem);
		b.putString("LastBad7Html", lastBadHtml);
		b.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					b.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		b.putString("TrackInfoTitle", trackInfoTitle);
		b.putString("TrackInfoAlbum", trackInfoAlbum);
		b.putString("TrackInfoArtist", trackInfoArtist);
		b.putString("TrackInfoYear", trackInfoYear);
		b.putString("TrackInfoShoutcast", trackInfoShoutcast);
		b.putString("TrackInfoDescription", trackInfoDescription);

		b.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		b.putBoolean("NeedRefreshAction", needRefresh);
		b.putBoolean("PlaylistIsExpandable", playlistExpandable);
		b.putString("StatusText", statusText);
	}

	/**
	 * Called when the activity is starting.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// The AudioService is bound with the START action and BIND_AUTO_CREATE, so the connection
		// creates the service if it is not running.
		if ((serviceConnected == false) && (bindPending == false)) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev821064.app954568.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound alongside, so the cache actions of the row menu reach it.
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered with the LocalBroadcastManager once per start. The null
		// checks pair with onStop, which unregisters each receiver and sets it back to null.
		if (audioServiceReceiver == null) {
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

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev821064.app954568.Audio515806.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev821064.app954568.Audio515806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev821064.app954568.Audio515806.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev821064.app954568.Audio515806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev821064.app954568.Audio515806.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Refreshes the controls from whatever service reference is held now. onServiceConnected
		// refreshes them again once the binding completes.
		updatePlayerUi();
	}

	/**
	 * Called when the activity is stopped.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (Audio515806_PlaylistManager.isSavingOrExpanding(this) == false)
				savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinds even while the bind is still pending, and resets both flags so the next onStart
		// binds again.
		if (serviceConnected || bindPending) {
			unbindService(playbackConnection);
			serviceConnected = false;
			bindPending = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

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

		// Stops the time blink and drops the cached title and seek bar views. The next use looks
		// them up again, and progressRunnable stops once seekBar is null.
		resetTitleBlink();

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int action, int status)
	{
		// An action value of -1 leaves the controls background as it is. The status value goes to
		// applyToolbarColors, where -1 means the theme colour.
		if (action != -1) {
			toolbarColor = action;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		this.applyToolbarColors(status);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Receives the broadcast intents from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Processes all intents from the AudioService.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// playback of another list leaves these controls alone.
			String action = intent.getAction();
			boolean isThisPlaylist = isPlayingThisPlaylist();
			if (isThisPlaylist == false)
				return;
			if ("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.STATE");
				intent.getIntExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
	
				// The STATE extra must name an AudioService.PlaybackState constant; Enum.valueOf
				// throws for any other string, including null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// Preparing takes the title from the service, shows the pause button, stops the
				// blink and rewinds the seek bar and time to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetTitleBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					resetTitleBlink();
					break;
				case Paused:
					// Paused shows the play button and starts blinking the current time.
					updatePlayPauseButtons(false);
					if (titleBlinkTimer != null)
						titleBlinkTimer.start();
					break;
				case Stopped:
					// Stopped resets the seek bar and time. The title is blanked unless it already
					// shows the "no track" placeholder.
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					resetTitleBlink();
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				default:
					break;
				}
				final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only while a seek bar is cached.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev821064.app954568.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" placeholder. While the service is stopped and
				// the title is not that placeholder, the text is blanked instead.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null) &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev821064.app954568.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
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
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Processes all intents from the SetRingtoneService.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev821064.app954568.SetRingtoneService.ERROR".equals(action);
			}
		}		
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Playlist newList;
			
			String action = intent.getAction();

			if ("com.mivorio.dev821064.app954568.Audio515806.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The link flag is computed before the list is replaced. It is true when the
				// service has no playlist, or has one that is the same list as the old local one.
				// The new list takes the stored modes, is synced to the service, shown, and saved
				// back. The paused blink restarts if the service is paused on it.
				boolean audioServiceIsLinkedToPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				newList = Audio515806_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					
					if (audioServiceIsLinkedToPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					
					updatePlayerUi();
					if ((audioService != null) && isPlayingThisPlaylist()) {
	            		if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
	            			if (titleBlinkTimer != null)
	            				titleBlinkTimer.start();
					}
				}
			}
			else if ("com.mivorio.dev821064.app954568.Audio515806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev821064.app954568.Audio515806.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as for a loaded list, without saving here, because the expand request
				// already asks the manager to save. The refresh animation stops at the end, even
				// when no list came back.
				boolean audioServiceIsLinkedToPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				newList = Audio515806_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (audioServiceIsLinkedToPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev821064.app954568.Audio515806.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev821064.app954568.Audio515806.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant. Only an expansion error
				// stops the refresh animation.
				String statusString = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the track the service is on.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service holds a different list, not this same one, it is left untouched and the
		// method returns. Otherwise, when the service's list is not equal to the local one, its
		// current track is looked up in the new list. The service's own index is kept if it still
		// points at the current item; if not, the item is searched for first by item and then by
		// URL. Only a valid index is applied. The playback state is copied before the service
		// receives the list.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.refreshState();
				if (audioPlaylist.isEqualTo(playlist) == false) {
					if (audioPlaylist.isSameAs(newPlaylist) == false)
						return;
					int trackIndex = audioPlaylist.getCurrentIndex();
					if ((trackIndex == -1) ||
							(AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem()) == false)) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUrl(currentItem.url);
						}
						else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Requests an update of the player user interface elements.
	 */
	private void updatePlayerUi()
	{
		// The seek bar is looked up again on each call. With no service, or a service on another
		// playlist, the controls show the idle state: disabled, zero times and the "no track"
		// title.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService == null) || (isPlayingThisPlaylist() == false)) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();
				final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The maximum is the duration. A position of -1 shows 0 and "0:00", and a
					// duration of -1 shows "0:00". While the service is playing, progressRunnable
					// is scheduled in 1000 ms and then keeps rescheduling itself.
					seekBar.setMax(audioService.getDuration());
					// The service's title is taken only when no title is shown or the placeholder
					// is, so an error or status text already on screen is kept.
					if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int currentPosition = audioService.getPosition();
					String currentTime;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					}
					else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					int duration = audioService.getDuration();
					String totalTime;
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					}
					else {
						totalTime = "0:00";
					}
					setTotalTime(totalTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				
				// A user drag seeks the service only if it is on this playlist. The time label
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							Audio515806.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}					
				});

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
		}
	}

	/**
	 * The pause button is shown only when playback is running on this activity's playlist, and the
	 * play button in every other case, so exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isThisTrack = false;

		if (isPlaying && isPlayingThisPlaylist())
			isThisTrack = true;
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isThisTrack)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isThisTrack)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Reconciles cache records with the files on disk and with the service's playback state, on a
	 * background thread, and returns whether anything changed. onPostExecute redraws the rows on a
	 * change unless the task was cancelled. The activity field must be set before execute, and
	 * onStop cancels the task.
	 */
	final class PlaybackSyncTask extends AsyncTask
	{
		Audio515806 activity;
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;

			if ((activity.playlist == null) || (activity.audioCacheService == null)) {
				if (activity.playlist != null) {
					AudioCacheService cache = activity.audioCacheService;
				}
				return new Boolean(changed);
			}
			
			// With auto cache off, fileExists stays false. Every downloaded record is then marked
			// not downloaded, and every DOWNLOADED record is reset to NONE.
			boolean cacheEnabled = CacheSettings.isAutoCacheEnabled();
			boolean autoCache = CacheSettings.isFetchQueuedEnabled();
			boolean isPlayingThisList;
			AudioItem currentItem;
			int itemCount;
			
			if (activity.audioService != null) {
				isPlayingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// When another list is playing, items are compared against AudioItem.empty()
				// instead of the service's current item.
				currentItem = isPlayingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
				itemCount = activity.playlist.size();
				for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem != null) {
						String uri = audioItem.url;
						boolean isCurrentItem = audioItem.isSameTrack(currentItem);
						// A record flagged downloaded whose file is missing loses the flag. A
						// record in state DOWNLOADED without the flag gains it if the file exists
						// and drops to NONE if not.
						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.downloaded) {
								boolean fileExists = false;
								if (cacheEnabled) {
									if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && cacheItem.fileName.length() > 0)
										fileExists = new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
								}
								if (fileExists == false) {
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (cacheEnabled) {
									if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
										fileExists = new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
								}
								if (fileExists == true) {
									activity.audioCacheService.setDownloaded(uri, true);
								}
								else {								
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued records are downloaded when fetching queued items is enabled.
							// A record left PLAYING or STREAMING that is not this list's current
							// track is set to STOPPED.
							if (autoCache && (cacheState == CacheItem.CacheState.QUEUED)) {
								if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.download(audioItem.url);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING) ||
									 (cacheState == CacheItem.CacheState.STREAMING)) {
								if (!isPlayingThisList || !isCurrentItem) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current track of this list gets STREAMING or PLAYING while the
						// service plays, or PAUSED when paused.
						if (isPlayingThisList && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								CacheItem.CacheState cacheState;
								if (activity.audioService.isStreaming())
									cacheState = CacheItem.CacheState.STREAMING;
								else
									cacheState = CacheItem.CacheState.PLAYING;
								activity.audioCacheService.setStatus(uri, cacheState);
								changed = true;
							}
							else if (activity.audioService.isPaused()) {
								CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
								activity.audioCacheService.setStatus(uri, cacheState);
								changed = true;
							}
						}
					}
				}
			}
			else {
				// Without a service only the file checks run; playback states are not touched.
				itemCount = activity.playlist.size();
				for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem != null) {
						String uri = audioItem.url;
						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.downloaded) {
								boolean fileExists = false;
								if (cacheEnabled) {
									if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && cacheItem.fileName.length() > 0)
										fileExists = new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
								}
								if (fileExists == true) {
									continue;
								}
								else {
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (cacheEnabled) {
									if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && cacheItem.fileName.length() > 0)
										fileExists = new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
								}
								if (fileExists == true) {
									activity.audioCacheService.setDownloaded(uri, true);
								}
								else {								
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					
					}
				}
			}
			
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object value)
		{
			boolean changed = false;

			Boolean boolValue = (Boolean)value;
			changed = boolValue.booleanValue();

			if (!isCancelled()) {
				if (changed && (activity.recyclerView != null)) {
					RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
					if (listAdapter != null)
						listAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
		
	}

	/**
	 * Blinks the current time view while playback is paused.
	 */
	private BlinkTimer titleBlinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null) {
				if (titleBlinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Stops the blinking and shows the current time again.
	 */
	private void resetTitleBlink()
	{
		// Restores visibility only when the time view is cached. Otherwise the timer is not
		// stopped here either.
		if ((titleBlinkTimer != null) && (currentTimeView != null)) {
			titleBlinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reflects a click on an item by starting playback.
	 */
	@Override
	public void onPlaylistItemClick(int i)
	{
		// Negative positions are ignored.
		if (i < 0)
			return;
		
		playTrack(i);
		String eventName = getEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	/**
	 * Creates a context menu for the list item clicked/long clicked.
	 */
	@Override
	public void onPlaylistItemContextMenu(ContextMenu menu, int index)
	{
		// Entries are added only for a valid row, and the track info entry only when the row has
		// an item. The ringtone entry also needs a device with a phone, which hasPhone checks.
		// Each entry stores the row index as its item id.
		if ((playlist != null) && (playlist.isValidIndex(index))) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (canSetRingtone && hasPhone())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (canSetNotification)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (canSetAlarm)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (canShare)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Method to actually start playback of a specific item.
	 */
	private void playTrack(int index)
	{
		// The local cursor moves first. The item is taken from the adapter, which must be a
		// PlaylistAdapter. Playback starts only when both the item and the service exist.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (recyclerAdapter != null) {
			audioItem = (AudioItem) recyclerAdapter.getItem(index);
		}
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setContinuePlayback(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			
			// With the service not connected yet, the same play intent is used to bind, and
			// onServiceConnected refreshes the controls.
			if (!serviceConnected) {
				bindPending = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}
	
    /**
     * Called when the playback service has been connected or disconnected.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName yourCname, IBinder yourService)
        {
            // The binder's reference supplies the service instance. If the service already holds a
            // non-empty copy of the same list, that instance replaces the local one, so both share
            // one cursor and state. Otherwise the service receives the local list.
            audioService = (AudioService) ((ServiceBinder) yourService).reference.get();
			serviceConnected = true;
			updatePlayerUi();
			if ((audioService != null) && isPlayingThisPlaylist()) {
        		if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
        			if (titleBlinkTimer != null)
        				titleBlinkTimer.start();
			}
			
			if ((playlist != null) && (audioService != null)) {
				Playlist newPlaylist = audioService.getPlaylist();
				if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
					if (playlist.isSameAs(newPlaylist)) {
						playlist = newPlaylist;
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
						RecyclerView.Adapter recyclerAdapter = (RecyclerView.Adapter) recyclerView.getAdapter();
						if (recyclerAdapter != null) {
							PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerAdapter;
							playlistAdapter.setPlaylist(newPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setContinuePlayback(false);
				}
				
				// An explicit auto play track wins over autoPlayPending, which plays track 0. Each
				// request is consumed once.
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
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
        }
		
        @Override
        public void onServiceDisconnected(ComponentName yourService)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceConnected = false;
        }
    };
    
    /**
     * Called when the cache service has been connected or disconnected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName yourCname, IBinder yourService)
        {
            // selectFile runs before mergeCache, so this activity's cache file is merged into the
            // shared audio_cache.dat.
            audioCacheService = (AudioCacheService) ((ServiceBinder) yourService).reference.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio515806_cache.dat");
        }
		
        @Override
        public void onServiceDisconnected(ComponentName yourService)
        {
            cacheServiceBound = false;
			// Clears the bound flag, so onStart binds again.
			cacheSession = null;
        }
    };

	/**
	 * Example: title "Song", album "Live", no artist and shoutcast "128k" give "Song (Live,
	 * 128k)", followed by a space and the uri if the item has a shareable URL. Without a title,
	 * the uri alone is used. A non-empty result is wrapped in the listening_to string; an empty
	 * one stays empty.
	 */
	private String describeItem(AudioItem item)
	{
		String nowListeningToText = "";
		
		if (item != null) {
			final String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				// The value placed third inside the parentheses is read from item.year.
				String shoutcast = item.year;
				
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasShoutcast = (shoutcast != null) && (shoutcast.length() > 0);
				
				nowListeningToText = title;
				if (hasAlbum || hasArtist || hasShoutcast) {
					nowListeningToText += " (";
					if (hasAlbum) {
						nowListeningToText += album;
						if (hasArtist) {
							nowListeningToText += ", " + artist;
						}
						if (hasShoutcast) {
							nowListeningToText += ", " + shoutcast;
						}
					}
					else if (hasArtist) {
						nowListeningToText += artist;
						if (hasShoutcast) {
							nowListeningToText += ", " + shoutcast;
						}
					}
					else if (hasShoutcast) {
						nowListeningToText += shoutcast;
					}
					nowListeningToText += ")";
				}
				
				// The URL is appended only when the item has a web URL. Without a title, the URL
				// is used whenever it is non-empty.
				if (item.hasWebUrl()) {
					String url = item.url;
					if (nowListeningToText.length() > 0)
						nowListeningToText += " ";
					nowListeningToText += url;
				}
			}
			else {
				final String url = item.url;
				if ((url != null) && (url.length() > 0)) {
					nowListeningToText = item.url;
				}
			}
		}
		
		return (nowListeningToText.length() > 0) ? getString(R.string.listening_to, nowListeningToText) : "";
	}

	/**
	 * Shows the track info dialog for the given item.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
	{
		// The fetch state is cleared at once. The dialog swap is posted to the main thread: remove
		// progress, fill the fields, reset the scroll offset, set the flag, show dialog 2. The
		// fields are filled before showDialog so that onPrepareDialog(2) reads the new text.
		currentTask = null;
		currentFd = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run()
				{
					Audio515806.this.removeDialog(3);
					Audio515806.this.fillTrackInfo(audioItem, trackInfo);
					Audio515806.this.trackInfoScrollY = 0;
					Audio515806.this.showingTrackInfo = true;
					Audio515806.this.showDialog(2);
					Audio515806.this.isNewHtml(audioItem.url);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo)
	{
		String shoutcastText;
		// info is compared by reference with TrackInfo2.empty(). Real info makes the title the
		// item title, a blank line, then the song title, and lists status, listeners, peak,
		// maximum and bitrate one per line. Artist, album and year are always cleared, and the
		// description comes from the item.
		if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0)
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
			else
				trackInfoTitle = audioItem.title;
			shoutcastText = new StringBuilder()
					.append(getString(trackInfo.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(trackInfo.bitrate))).toString();
		}
		else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Returns true when the uri differs from the last one whose stream metadata could not be read.
	 */
	private boolean isNewHtml(String uri)
	{
		// Example: with lastBadHtml null, any non-null URL gives true. A null URL always gives
		// false.
		return (uri != null) && !uri.equals(lastBadHtml);
	}
	
	private void startSaveToStorage(int type, int index)
	{
		// The request is stored first so a permission result or dialog can resume it. With storage
		// permission already granted it runs at once and is cleared.
		pendingType = type;
		pendingIndex = index;
		boolean can = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (can) {
			switch (type) {
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
		else {
			// After an earlier refusal, an explanation dialog is shown first. Its OK button
			// requests the permission with the stored pendingType as request code, and cancel or
			// the negative button drops the request.
			boolean showExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			
			if (showExplanation) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio515806.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingType);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				};
				showConfirmDialog(message, buttonListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this,	new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
	}

	/**
	 * Asks the SetRingtoneService to use the given track as ringtone, notification or alarm sound.
	 */
	private void setAsSound(int index, int type)
	{
		// Checks run in this order: external storage mounted, a playlist, an item at a valid
		// index, not a live stream, and a phone for ringtones. Each failed check shows its own
		// toast. On success SetRingtoneService gets the item, the playlist's audio folder and the
		// RingtoneManager type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(index))
					audioItem = playlist.getItem(index);
				else
					audioItem = null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types used above are accepted; any other value throws.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	private void requestWriteSettingsPermission(int type, int index)
	{
		// The request is stored before the dialog opens. OK opens the per-app write settings
		// screen with request code 50, which onActivityResult handles. Cancel or the negative
		// button drops the request.
		pendingType = type;
		pendingIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
				case Dialog.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev821064.app954568"));
					startActivityForResult(intent, 50);
					break;
				case Dialog.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		};
		showConfirmDialog(message, buttonListener, cancelListener);
	}
	
	/**
	 * The same listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, confirmListener)
		.setNegativeButton(android.R.string.cancel, confirmListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	private void showToast(final String message)
	{
		// Null or empty messages show nothing.
		if ((message != null) && (message.length() > 0)) {
			final int delay = Toast.LENGTH_SHORT;
			if (toast == null) {
				final String filler = "";
				final Context context = this;
				toast = Toast.makeText(context, filler, delay);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
			
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing. Other methods compare it with the
		// "no track" placeholder to decide whether to replace the title.
		statusText = title;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}
	
	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}
	
	@Override
	protected boolean isParentReachable()
	{
		if (sharedHelper.isReachable(this, "material"))
			return true;
		else
			return false;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Runs on the seek bar's queue every 1000 ms while the service plays. It stops rescheduling
	 * once playback stops, or once onStop has cleared the seek bar. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						Audio515806.this.setCurrentTime(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						Audio515806.this.setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * The playlist reaches the manager through its static current-playlist slot. That slot is
	 * filled before the SAVE intent starts the manager.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515806.PlaylistManager.action.SAVE", null, this, Audio515806_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515806_playlist.json");
		
		Audio515806_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	/**
	 * livePeriod is passed as the maximum age in milliseconds of the saved file.
	 * PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
	 */
	private void loadPlaylist(long livePeriod)
	{
		Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515806.PlaylistManager.action.LOAD", null, this, Audio515806_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515806_playlist.json");
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", livePeriod);
		
		this.startService(intent);
	}
	
	private void expandPlaylist()
	{
		// An empty list carrying the owner class and the current modes is placed in the manager's
		// static slot. Then an EXPAND intent passes the four resource array ids and asks for a
		// save afterwards. The refresh animation runs until the expanded or error broadcast
		// arrives.
		Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515806.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio515806_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.prefix = "Audio515806/playlist_954568_821064_515806";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio515806_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515806_track_files);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515806_track_titles);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515806_track_descriptions);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515806_track_types);
		
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515806_playlist.json");
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		this.startService(intent);
		
		startRefreshAnimation();

	}

	/**
	 * Sets the list adapter for the current playlist and handles a pending auto play.
	 */
	private void refreshList()
	{
		// The adapter is created once and later only handed the new list. The scroll position
		// written by savePosition is restored from the activity preferences.
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515806));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		// Auto play happens only if the service is stopped, or is paused on another list. An
		// explicit track index is consumed even when it is not played. Without any request the
		// method returns before resetting autoPlayPending.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending)
					return;
				boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}
	
	/**
	 * Shuffle and repeat modes live in this named preferences file, separate from the activity
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences("com.mivorio.dev821064.app954568.AudioActivity", Context.MODE_PRIVATE);
	}
		
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// The local list is reshuffled on SHUFFLE. The service's list is reshuffled only when it
		// does not already share order with the local one. The mode is stored under
		// "PLAYLIST_MODE" with a synchronous commit, and a non-empty message shows a toast.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist audioPlaylist = null;
		if (audioService != null)
			audioPlaylist = audioService.getPlaylist();
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean generate = true;
				if (playlist != null) {
					if (audioPlaylist.sharesOrderWith(playlist)) {
						generate = false;
					}
				}
				if (generate)
					audioPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE keeps the current drawable and uses the primary tint. SEQUENTIAL and any
			// other mode reset the plain shuffle icon with the secondary tint.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the plain repeat icon in
			// the primary tint, and OFF shows it in the secondary tint.
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The mode is applied to the service and to the local list, shown on the indicator, and
		// stored under "REPEAT_MODE".
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			// The stored value wins and defaults to OFF; it must name a RepeatMode constant, since
			// Enum.valueOf throws otherwise. The playlist and service fallbacks below are reached
			// only when no preferences object is returned.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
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
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			// Same rule as for repeat: the stored "PLAYLIST_MODE" wins, defaulting to SEQUENTIAL,
			// and must name a ShuffleMode constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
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
	
	private void savePosition()
	{
		if (layoutManager != null) {
			// Saves the first fully visible row, with NO_POSITION stored as 0. When there is a
			// playlist, its player state name and current index are saved too.
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == RecyclerView.NO_POSITION)
				i = 0;
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", i);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when both exist and the local list is the same list as the service's.
		// Broadcasts, buttons and the seek bar use this to decide whether to react.
		if ((audioService != null) && (playlist != null)) {
			boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
			return isPlayingThisPlaylist; 
		}
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private boolean canWriteSettings()
	{
		boolean hasPermission = true;

		// Before API 23 writing system settings needs no runtime grant, so the answer is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			hasPermission = Settings.System.canWrite(this);

		return hasPermission;
	}
	
    private boolean hasPhone()
    {
    	boolean fHasPhone = true;
    	
    	// A device reporting PHONE_TYPE_NONE has no phone. If no TelephonyManager is returned, a
    	// phone is assumed.
    	TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	if (tmgr != null)
    	{
    		if (tmgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
    			fHasPhone = false;
    	}
    	
    	return fHasPhone;
    }

    private void startRefreshAnimation()
    {
    	boolean retry = true;
    	// When the menu item is not there yet, the request is remembered in
    	// startProgressWhenReady, which is saved across recreation.
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			retry = false;
    	}
    	
    	startProgressWhenReady = retry;
    }
    
    private void stopRefreshAnimation()
    {
    	// Collapses the action view if the item exists and always clears the deferred start
    	// request.
    	if (refreshMenuItem != null)
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	startProgressWhenReady = false;
    }
    
}
