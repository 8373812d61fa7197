/*
 * Runs the audio list screen. It shows a playlist of tracks in a RecyclerView above a bar of
 * playback controls, and drives playback through a bound AudioService and file caching through a
 * bound AudioCacheService. The playlist is either built directly from resource arrays or loaded
 * and expanded by the Audio515802_PlaylistManager service, which reports back through local
 * broadcasts. onStart binds both services and registers three receivers, and onStop undoes all of
 * it, so state changes from the player, the playlist manager and the ringtone service reach the UI
 * only while the screen is started. Shuffle and repeat live in shared preferences and are copied
 * into both this screen's playlist and the service's queue; row context menus add ringtone
 * setting, sharing, cache actions and a track info dialog.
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

public class Audio515802 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;

	/**
	 * Last text passed to setTrackTitle. It is saved as "StatusText", restored in onCreate, and
	 * compared with the no_track string to decide whether a stopped player should blank the title
	 * or leave the placeholder.
	 */
	private String statusText;

	/**
	 * Applies playback broadcasts from the audio service to the control bar and the list; one
	 * instance is registered in onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every action is dropped unless the service's queue is the same playlist as this
			// screen's, so playback started from another playlist does not move this seek bar or
			// title.
			if (!Audio515802.this.isPlayingCurrentPlaylist()) return;

			if ("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.STATE");
				intent.getIntExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
				// The STATE extra must be exactly the name of a PlaybackState constant, because
				// valueOf maps the name back to the enum.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// A new track is being prepared: show its title, show the pause button, end
					// any pause blinking and reset the position display to zero.
					case Preparing:
						if (Audio515802.this.audioService != null) Audio515802.this.setTrackTitle(Audio515802.this.audioService.getNowPlayingText());
						Audio515802.this.updatePlayPauseButtons(true);
						Audio515802.this.stopBlinking();
						if (Audio515802.this.seekBar != null) Audio515802.this.seekBar.setProgress(0);
						Audio515802.this.setCurrentTimeText("0:00");
						break;

					case Playing:
						Audio515802.this.updatePlayerUi();
						Audio515802.this.updatePlayPauseButtons(true);
						Audio515802.this.stopBlinking();
						break;

					case Paused:
						Audio515802.this.updatePlayPauseButtons(false);
						// A pause starts the blink timer, which toggles the current-time text on
						// each tick; the Playing, Preparing and Stopped branches call stopBlinking
						// to end it and leave the text visible.
						if (Audio515802.this.blinkTimer != null) Audio515802.this.blinkTimer.start();
						break;

					case Stopped:
						// onStop clears the seekBar field, so it is looked up again here before
						// being reset to zero.
						if (Audio515802.this.seekBar == null) Audio515802.this.seekBar = (SeekBar) Audio515802.this.findViewById(R.id.seekbar);
						if (Audio515802.this.seekBar != null) Audio515802.this.seekBar.setProgress(0);
						Audio515802.this.setCurrentTimeText("0:00");
						Audio515802.this.updatePlayPauseButtons(false);
						Audio515802.this.stopBlinking();
						// The title is cleared only when it holds something other than the
						// no_track placeholder, so a screen that already shows no_track keeps it.
						if (Audio515802.this.statusText != null && !Audio515802.this.statusText.equals(Audio515802.this.getString(R.string.no_track))) Audio515802.this.setTrackTitle("");
						break;

					default:
						break;
				}

				// After every state change the whole list is rebound, so each row is redrawn
				// against the new playback state.
				RecyclerView.Adapter recyclerAdapter = Audio515802.this.recyclerView.getAdapter();
				if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio515802.this.seekBar != null) {
					// The position is used both as seek bar progress and as the displayed time, in
					// the same units as the maximum that updatePlayerUi sets from getDuration.
					int position = intent.getIntExtra("com.mivorio.dev821064.app954568.extra.SEEK_POSITION", 0);
					Audio515802.this.seekBar.setProgress(position);
					Audio515802.this.setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT");
				// A missing or empty text is shown as no_track. A real text that arrives while the
				// service is stopped is blanked instead, but only if the title is not already the
				// placeholder, which matches the Stopped case above.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = Audio515802.this.getString(R.string.no_track);
				}
				else if (Audio515802.this.audioService != null && Audio515802.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (Audio515802.this.statusText != null && !Audio515802.this.statusText.equals(Audio515802.this.getString(R.string.no_track))) nowPlaying = "";
				}
				Audio515802.this.setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev821064.app954568.broadcast.ERROR".equals(action)) {
				// A null error message is ignored; otherwise the message replaces the track title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");
				if (errorMessage != null) Audio515802.this.setTrackTitle(errorMessage);
			}
		}
	}
	private AudioServiceReceiver serviceReceiver;

	/**
	 * Receives the result broadcasts of SetRingtoneService, which setAsSound starts; registered in
	 * onStart and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Handles the playlist manager's results for the LOAD, EXPAND and SAVE requests sent by
	 * loadPlaylist, expandPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev821064.app954568.Audio515802.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service queue is replaced afterwards only when the service has no queue or
				// is already playing this same playlist, so playback of a different playlist is
				// left in place.
				boolean needReplaceQueue = false;
				if (Audio515802.this.audioService != null) {
					Playlist playingQueue = Audio515802.this.audioService.getPlaylist();
					if (playingQueue == null || playingQueue.isSameAs(Audio515802.this.playlist)) {
						needReplaceQueue = true;
					}
				}

				// Transfer some settings from the current playlist (shuffle, repeat) to the loaded playlist
				Playlist.RepeatMode repeatMode = Audio515802.this.getRepeatMode();
				// Both modes are read before this.playlist is replaced, so any value taken from
				// the playlist comes from the old one and carries over to the loaded one.
				Playlist.ShuffleMode shuffleMode = Audio515802.this.getShuffleMode();

				// Get the loaded playlist
				Playlist loadedPlaylist = Audio515802_PlaylistManager.getCurrentPlaylist();

				// A null playlist from the manager leaves the current playlist, list and queue
				// untouched.
				if (loadedPlaylist != null) {
					Audio515802.this.playlist = loadedPlaylist;
					Audio515802.this.playlist.repeatMode = repeatMode;
					Audio515802.this.playlist.shuffleMode = shuffleMode;

					// Hands the loaded playlist to the service while keeping the service's current
					// track selected in it; see syncQueueWithPlaylist.
					Audio515802.this.syncQueueWithPlaylist(Audio515802.this.playlist);

					Audio515802.this.refreshTrackList();

					Audio515802.this.updateShuffleIndicator(Audio515802.this.getShuffleMode());
					Audio515802.this.updateRepeatIndicator(Audio515802.this.getRepeatMode());

					// Only the LOADED branch saves here; the EXPANDED branch relies on
					// expandPlaylist having asked the manager to save after expanding.
					Audio515802.this.savePlaylist();
					if (needReplaceQueue) {
						Audio515802.this.audioService.setPlaylist(Audio515802.this.playlist);
						Audio515802.this.audioService.resumePosition = 0;
					}

					Audio515802.this.updatePlayerUi();
					// When the service is paused on this playlist, the blinking time display is
					// started again after the refresh.
					if (Audio515802.this.audioService != null && Audio515802.this.isPlayingCurrentPlaylist() && Audio515802.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Audio515802.this.blinkTimer != null) Audio515802.this.blinkTimer.start();
					}
				}
			}
			else if ("com.mivorio.dev821064.app954568.Audio515802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays
				// instead, and the spinner shows until PLAYLIST_EXPANDED or ERROR arrives.
				Audio515802.this.expandPlaylist();
			}
			else if ("com.mivorio.dev821064.app954568.Audio515802.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needReplaceQueue = false;
				if (Audio515802.this.audioService != null) {
					Playlist playingQueue = Audio515802.this.audioService.getPlaylist();
					if (playingQueue == null || playingQueue.isSameAs(Audio515802.this.playlist)) {
						needReplaceQueue = true;
					}
				}

				// Transfer some settings from the current playlist (shuffle, repeat) to the loaded playlist
				Playlist.RepeatMode repeatMode = Audio515802.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio515802.this.getShuffleMode();

				// Get the loaded playlist
				Playlist loadedPlaylist = Audio515802_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					Audio515802.this.playlist = loadedPlaylist;
					Audio515802.this.playlist.repeatMode = repeatMode;
					Audio515802.this.playlist.shuffleMode = shuffleMode;

					Audio515802.this.syncQueueWithPlaylist(Audio515802.this.playlist);

					Audio515802.this.refreshTrackList();

					Audio515802.this.updateShuffleIndicator(Audio515802.this.getShuffleMode());
					Audio515802.this.updateRepeatIndicator(Audio515802.this.getRepeatMode());

					if (needReplaceQueue) {
						Audio515802.this.audioService.setPlaylist(Audio515802.this.playlist);
						Audio515802.this.audioService.resumePosition = 0;
					}
				}

				// The refresh spinner is hidden once expansion ends, whether or not the manager
				// returned a playlist.
				Audio515802.this.hideRefreshSpinner();
			}
			else if ("com.mivorio.dev821064.app954568.Audio515802.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev821064.app954568.Audio515802.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only an expansion error changes the UI, by ending the spinner; loading and
					// saving errors are absorbed here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							Audio515802.this.hideRefreshSpinner();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Hands the loaded playlist to the audio service, keeping the current track
	 * of the service's queue when the queue is the same playlist.
	 */
	private void syncQueueWithPlaylist(Playlist loadedPlaylist) {
		// Nothing happens without a bound service or a playlist. With a null service queue, the
		// loaded playlist simply becomes the queue at the end.
		if (this.audioService == null || loadedPlaylist == null) return;
		Playlist queue = this.audioService.getPlaylist();
		if (queue != null) {
			Playlist.refreshState();

			// When the queue differs from this screen's playlist, it is synced only if it is the
			// same playlist as the loaded one; a queue for some other playlist makes the method
			// return without touching the service.
			if (!queue.isEqualTo(this.playlist)) {
				if (!queue.isSameAs(loadedPlaylist)) return;

				// The queue's current index is reused unless it is -1 or points at an item other
				// than the one the service is playing. In that case the playing item is searched
				// in the loaded playlist, first as an item and then by URL. For example, if the
				// service plays track X and X sits at index 2 of the loaded list, index 2 becomes
				// current.
				int changingIndex = queue.getCurrentIndex();
				if (changingIndex == -1 || !AudioItem.areSame(queue.getItem(changingIndex), this.audioService.getCurrentItem())) {
					AudioItem oldItem = this.audioService.getCurrentItem();
					if (oldItem != null) {
						changingIndex = loadedPlaylist.indexOf(oldItem);
						if (changingIndex == -1) changingIndex = loadedPlaylist.indexOfUrl(oldItem.url);
					}
					else {
						changingIndex = -1;
					}
				}

				// An index of -1 or one out of range leaves the loaded playlist's own current
				// index as it was.
				if (loadedPlaylist.isValidIndex(changingIndex)) loadedPlaylist.setCurrentIndex(changingIndex);
			}
			// Copies the service's playback state into the playlist, so its playerState matches
			// the player before it becomes the queue.
			loadedPlaylist.playerState = this.audioService.getPlaybackState();
		}
		this.audioService.setPlaylist(loadedPlaylist);
		this.audioService.resumePosition = 0;
	}

	private LocalBroadcastManager broadcastManager;

	private AudioService audioService;
	/**
	 * Reconciles this screen's playlist with the service's queue once the bind completes, then
	 * plays any track that was requested before the service was available.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service instance is taken from the reference held by the custom ServiceBinder.
			Audio515802.this.audioService = (AudioService) ((ServiceBinder) binder).reference.get();
			Audio515802.this.serviceBound = true;
			Audio515802.this.updatePlayerUi();

			if (Audio515802.this.audioService != null && Audio515802.this.isPlayingCurrentPlaylist() && Audio515802.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (Audio515802.this.blinkTimer != null) Audio515802.this.blinkTimer.start();
			}

			// A non-empty queue that is the same playlist is adopted as this screen's playlist and
			// given to the adapter, so the list and the player share one Playlist object. An empty
			// queue gets this screen's playlist. A non-empty queue of a different playlist is left
			// playing.
			if (Audio515802.this.playlist != null && Audio515802.this.audioService != null) {
				Playlist servicePlaylist = Audio515802.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio515802.this.playlist.isSameAs(servicePlaylist)) {
						Audio515802.this.playlist = servicePlaylist;
						Audio515802.this.audioService.resumePosition = 0;
						Audio515802.this.audioService.setContinuePlayback(false);

						PlaylistAdapter adapter = (PlaylistAdapter) Audio515802.this.recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					Audio515802.this.audioService.setPlaylist(Audio515802.this.playlist);
					Audio515802.this.audioService.resumePosition = 0;
					Audio515802.this.audioService.setContinuePlayback(false);
				}

				// autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra. It is
				// played once and reset to -1, and a pending reload that falls back to track 0 is
				// dropped along with it.
				if (Audio515802.this.autoPlayTrack >= 0) {
					Audio515802.this.playTrack(Audio515802.this.autoPlayTrack);
					Audio515802.this.autoPlayTrack = -1;
					Audio515802.this.reloadPending = false;
				}
				else if (Audio515802.this.reloadPending) {
					Audio515802.this.playTrack(0);
					Audio515802.this.reloadPending = false;
				}
			}

			Audio515802.this.updateShuffleIndicator(Audio515802.this.getShuffleMode());
			Audio515802.this.updateRepeatIndicator(Audio515802.this.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; the audioService reference stays until onDestroy.
			Audio515802.this.serviceBound = false;
		}
	};
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Once bound, the cache service is pointed at its data file and then has the data file named
	 * for this screen merged in, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Audio515802.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
			Audio515802.this.cacheBound = true;
			Audio515802.this.cacheService.selectFile("audio_cache.dat");
			Audio515802.this.cacheService.mergeCache("Audio515802_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Audio515802.this.cacheBound = false;
			Audio515802.this.cacheCheckTask = null;
		}
	};
	private CacheSession cacheCheckTask;

	/**
	 * Stores the first fully visible row in the activity's private preferences under "listIndex"
	 * (0 when no row is fully visible), which refreshTrackList reads back to restore the scroll.
	 * It also stores the playlist's player state name and current index. Returns early before the
	 * layout manager exists.
	 */
	void savePlaybackState() {
		if (this.layoutManager == null) return;
		int currentIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (currentIndex == -1) currentIndex = 0;
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", currentIndex);
				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.playerState.name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Plays a row by index. The playlist's current index is set first, and the item is then
	 * fetched through the adapter; with no item or no bound service nothing is started.
	 */
	void playTrack(int index) {
		if (this.playlist != null) this.playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && this.audioService != null) {
			// The queue is replaced before the PLAY intent is sent, so the service plays
			// TRACK_INDEX from this screen's playlist.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.resumePosition = 0;
			this.audioService.setContinuePlayback(false);
			Intent intent = new Intent(this, this.audioService.getClass());
			intent.setAction(this.audioService.getPlayAction());
			intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing the cached title view makes the next setTrackTitle look it up again.
			this.trackTitleView = null;

			// If the service is not bound yet, the same intent is used to bind, and
			// onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
			if (!this.serviceBound) {
				this.serviceBindPending = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				this.updatePlayerUi();
			}
		}
	}

	private boolean blinkStateVisible = false;
	/**
	 * Each tick toggles the current-time text between visible and invisible. The flag flips only
	 * when the view exists, so the blinking starts from a known phase once the view is found.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (Audio515802.this.currentTimeView != null) {
				Audio515802.this.currentTimeView.setVisibility(Audio515802.this.blinkStateVisible ? View.VISIBLE : View.INVISIBLE);
				Audio515802.this.blinkStateVisible = !Audio515802.this.blinkStateVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while it plays. Each run reposts itself 1000 ms
	 * later only if the service is still playing, so the chain ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (Audio515802.this.audioService == null) return;
			if (Audio515802.this.seekBar == null) return;
			int position = Audio515802.this.audioService.getPosition();
			if (position != -1) {
				Audio515802.this.seekBar.setProgress(position);
				Audio515802.this.setCurrentTimeText(TimeFormatter.format(position));
			}
			else {
				// A position of -1 shows "0:00"; the negative progress is clamped by the seek bar
				// to its minimum.
				Audio515802.this.seekBar.setProgress(position);
				Audio515802.this.setCurrentTimeText("0:00");
			}
			if (Audio515802.this.audioService.isPlaying()) {
				Audio515802.this.seekBar.postDelayed(Audio515802.this.progressUpdater, 1000);
			}
		}
	};

	/**
	 * Reuses a single Toast, so a new message replaces the text of the one already shown. Null or
	 * empty messages are ignored.
	 */
	private void showToast(final String message) {
		if (message == null || message.length() <= 0) return;
		if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (this.toast != null) {
			this.toast.setText(message);
			this.toast.show();
		}
	}

	private boolean reloadPending;
	private boolean configRetained;

	private int toolbarColor;
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Sets the control bar colors. A defaultColor of -1 derives the active color from the contrast
	 * color of the toolbar theme; any other value is used as given. The inactive color blends the
	 * toolbar theme color with the active color, or equals the active color when the theme
	 * attribute does not resolve.
	 */
	private void applyToolbarColors(int defaultColor) {
		if (defaultColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				int textColor = ThemeUtils.contrastColor(ThemeUtils.getThemeColor(this, toolbarThemeResId));

				this.activeColor = textColor;
			}
		}
		else {
			this.activeColor = defaultColor;
		}
		this.inactiveColor = this.activeColor;

		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			this.inactiveColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, toolbarThemeResId), this.activeColor);
		}

		ImageView play = (ImageView) this.findViewById(R.id.play);
		if (play != null) play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) this.findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		TextView nowPlaying = (TextView) this.findViewById(R.id.track_title);
		if (nowPlaying != null) nowPlaying.setTextColor(this.activeColor);
		TextView currentTime = (TextView) this.findViewById(R.id.time_current);
		if (currentTime != null) currentTime.setTextColor(this.activeColor);

		ImageView prev = (ImageView) this.findViewById(R.id.prev);
		if (prev != null) prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) this.findViewById(R.id.next);
		if (next != null) next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat start in the inactive color; updateShuffleIndicator and
		// updateRepeatIndicator recolor them for the active modes.
		ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView) this.findViewById(R.id.time_total);
		if (totalTime != null) totalTime.setTextColor(this.activeColor);
	}

	@Override
	protected void onToolbarSwatchReady(int defaultColor, int swatchStatusBarColor) {
		if (defaultColor != -1) {
			this.toolbarColor = defaultColor;

			LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(this.toolbarColor);
		}
		this.applyToolbarColors(swatchStatusBarColor);
	}

	/**
	 * Shared by all instances; isParentReachable asks it about this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 until onCreate resolves the app name resource, which share texts use as a fallback.
	 */
	int appLabelId = -1;
	private boolean needRefresh;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
	 * prompt. -1 means nothing is pending, and every outcome of the prompts resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean playlistExpandable;

	private PlayerType playerType = PlayerType.STREAM;

	private boolean serviceBound = false;
	private boolean serviceBindPending = false;

	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean shareInMenu = false;

	/**
	 * Reconciles the cache service's records for every playlist item with the files on disk and
	 * with what the player is doing now. It returns a Boolean telling whether the list needs
	 * redrawing. The activity field must be set before execute, because doInBackground reads it
	 * directly.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio515802 activity;

		@Override protected final void onCancelled() { }

		@Override
		protected final Object doInBackground(Object[] objects) {
			// With no playlist or no bound cache service there is nothing to check, and no redraw
			// is requested.
			if (this.activity.playlist == null || this.activity.cacheService == null) {
				if (this.activity.playlist != null) { }
				return new Boolean(false);
			}
			boolean needsRefresh = false;
			// A cached file counts as present only when auto caching is on; with it off, the
			// checks below treat every cached file as absent.
			boolean keepAfterPlaying = CacheSettings.isAutoCacheEnabled();
			boolean autoDownload = CacheSettings.isFetchQueuedEnabled();

			if (this.activity.audioService != null) {
				// currentItem is an empty item when the service plays another playlist, so no row
				// matches isCurrent in that case.
				boolean playingCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
				AudioItem currentItem = playingCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = this.activity.playlist.size();
				for (int i = 0; i < count && !this.isCancelled(); i++) {
					AudioItem item = this.activity.playlist.getItem(i);
					if (item == null) continue;
					String uriString = item.url;
					boolean isCurrent = item.isSameTrack(currentItem);
					if (this.activity.cacheService.isTracked(uriString)) {
						CacheItem cacheItem = this.activity.cacheService.getItem(uriString);
						// An item in state DOWNLOADED but not flagged downloaded is flagged if its
						// file exists and otherwise reset to NONE.
						if (!cacheItem.downloaded) {
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = keepAfterPlaying && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getCachePath(cacheItem.fileName))).exists();
								if (exists) {
									this.activity.cacheService.setDownloaded(uriString, true);
								}
								else {
									this.activity.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
								}
								needsRefresh = true;
							}
						}
						else {
							// An item flagged downloaded whose file is gone loses the flag.
							boolean exists = keepAfterPlaying && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getCachePath(cacheItem.fileName))).exists();
							if (!exists) {
								this.activity.cacheService.setDownloaded(uriString, false);
								needsRefresh = true;
							}
						}

						CacheItem.CacheState cacheState = cacheItem.state;
						// With fetching of queued items enabled, a QUEUED item starts downloading,
						// but only if it is cacheable and not a live stream.
						if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
							if (item.isCacheable() && !item.type.isLiveStream()) {
								this.activity.cacheService.download(item.url);
							}
						}
						else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingCurrent || !isCurrent)) {
							this.activity.cacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
							needsRefresh = true;
						}
					}
					// Only the playing item of this playlist goes on: it is marked STREAMING or
					// PLAYING while playing, PAUSED while paused, and left as is in any other
					// player state.
					if (!playingCurrent || !isCurrent) continue;
					if (this.activity.audioService.isPlaying()) {
						if (this.activity.audioService.isStreaming()) {
							this.activity.cacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
						}
						else {
							this.activity.cacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
						}
						needsRefresh = true;
						continue;
					}
					if (!this.activity.audioService.isPaused()) continue;
					this.activity.cacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
					needsRefresh = true;
				}
			}
			else {
				// Without a bound player only the file checks run; an item that passes them
				// unchanged does not request a redraw.
				int count = this.activity.playlist.size();
				for (int i = 0; i < count && !this.isCancelled(); i++) {
					AudioItem item = this.activity.playlist.getItem(i);
					if (item == null) continue;
					String uriString = item.url;
					if (this.activity.cacheService.isTracked(uriString)) {
						CacheItem cacheItem = this.activity.cacheService.getItem(uriString);
						if (!cacheItem.downloaded) {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
							boolean exists = keepAfterPlaying && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getCachePath(cacheItem.fileName))).exists();
							if (exists) {
								this.activity.cacheService.setDownloaded(uriString, true);
							}
							else {
								this.activity.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
							}
						}
						else {
							boolean exists = keepAfterPlaying && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getCachePath(cacheItem.fileName))).exists();
							if (exists) continue;
							this.activity.cacheService.setDownloaded(uriString, false);
						}
						needsRefresh = true;
					}
				}
			}
			return new Boolean(needsRefresh);
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean needsRefresh = (Boolean) o;
			// A task cancelled by onStop does not touch the list, even if it finished its work.
			if (this.isCancelled()) return;
			if (needsRefresh) {
				if (this.activity.recyclerView != null) {
					RecyclerView.Adapter recyclerAdapter = this.activity.recyclerView.getAdapter();
					if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	private CacheSyncTask syncTask;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio515802_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	/**
	 * Always yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * Before Android M writing system settings needs no grant; from M on the user must allow it in
	 * system settings.
	 */
	boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
		return Settings.System.canWrite(this);
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults) {
		// The request codes are the context menu group ids, so 1, 2 and 3 map to ringtone,
		// notification and alarm. Only a grant in the first result sets the sound, for the track
		// remembered in pendingTrackIndex.
		switch (requestCode) {
			case 1: { // Ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: { // Notification
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: { // Alarm
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared in every case, including codes handed to super.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code used when requestSettingsPermission opens the write settings screen. On
		// return the sound flow resumes only if the grant is now present and a request and track
		// are still pending; otherwise the pending values are dropped.
		if (requestCode == 50) {

			boolean canWriteSettings = false;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				canWriteSettings = true;
			}
			else {
				canWriteSettings = Settings.System.canWrite(this);
			}
			if (!canWriteSettings) {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
			else if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
				this.requestAndSetSound(this.pendingRequestCode, this.pendingTrackIndex);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * First step of setting a sound on Android M and later without the write settings grant. It
	 * remembers the request, then asks for confirmation; OK opens the system screen for this
	 * package, and onActivityResult continues the flow. Cancel or dismissal clears the pending
	 * request.
	 */
	private void requestSettingsPermission(final int requestCode, final int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev821064.app954568"));
						Audio515802.this.startActivityForResult(intent, 50);
						return;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						Audio515802.this.pendingRequestCode = -1;
						Audio515802.this.pendingTrackIndex = -1;
						return;
					}
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				Audio515802.this.pendingRequestCode = -1;
				Audio515802.this.pendingTrackIndex = -1;
			}
		};
		String message = this.getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(message, onClickListener, onCancelListener);

	}

	/**
	 * Second step of setting a sound: external storage write permission. When the permission is
	 * missing, the request is either explained first or requested directly, and the result arrives
	 * in onRequestPermissionsResult with the same code. The pending values stay set until then.
	 * When it is already granted, the sound is set at once. Trace: group 1 on row 5 without any
	 * grant goes requestSettingsPermission(1, 5), then the settings screen, then
	 * onActivityResult(50), then here, and finally setAsSound(5, TYPE_RINGTONE).
	 */
	private void requestAndSetSound(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The request reuses pendingRequestCode so that
								// onRequestPermissionsResult can pick the sound type.
								ActivityCompat.requestPermissions(Audio515802.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									Audio515802.this.pendingRequestCode);
							}
							break;
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								Audio515802.this.pendingRequestCode = -1;
								Audio515802.this.pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						Audio515802.this.pendingRequestCode = -1;
						Audio515802.this.pendingTrackIndex = -1;
					}
				};
				String message = this.getString(R.string.file_save_permission_request);
				this.showConfirmDialog(message, onClickListener, onCancelListener);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Any code other than 1, 2 or 3 sets nothing but still clears the pending request.
			switch (requestCode) {
				case 1: {
					this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE values; dismissing the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener onClickListener,
								   final DialogInterface.OnCancelListener onCancelListener) {
		(new android.support.v7.app.AlertDialog.Builder(this))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * Checks that external storage is mounted, that the index gives an item, that the item is not
	 * a live stream, and that a ringtone has phone hardware. Each failure shows a long toast and
	 * stops. Otherwise SetRingtoneService gets the item, the playlist's audio folder and the
	 * RingtoneManager type.
	 */
	private void setAsSound(int index, int soundType) {
		String myState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(myState)) {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (this.playlist != null) {
			AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(soundType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneHardware() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
				intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_TYPE", soundType);
				this.startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their label strings; any other type
	 * throws IllegalArgumentException.
	 */
	private String getTypeLabel(int soundType) {
		int labelId;
		if (soundType != RingtoneManager.TYPE_ALARM) {
			switch (soundType) {
				case RingtoneManager.TYPE_RINGTONE:
					labelId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					labelId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		else {
			labelId = R.string.alarm_sound;
		}
		return this.getString(labelId);
	}

	// Builds the share text for a track: title, optional details and link.
	private String describeTrack(AudioItem item) {
		// Example: title "Intro", artist "Band" and album "Live" give "Intro (Band, Live)",
		// followed by a space and the URL when the item has a web URL. With no title the URL alone
		// is used. The result is wrapped in the listening_to string, and an empty text returns "".
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) details = details + ", " + album;
						if (hasYear) details = details + ", " + year;
					}
					else if (!hasAlbum) {
						if (hasYear) details = details + year;
					}
					else {
						details = details + album;
						if (hasYear) details = details + ", " + year;
					}
					title = details + ")";
				}
				text = item.hasWebUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
			}
			else if (item.url != null && item.url.length() > 0) {
				text = item.url;
			}
		}
		return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
	}

	@Override
	public void onPlaylistItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneAllowed && hasPhoneHardware()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Clicks from the play, pause, prev, next, shuffle and repeat controls registered in
		// onCreate all arrive here and are told apart by view id.
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				// Play hands this screen's playlist to the service and starts it at the playlist's
				// current index, or 0 when there is no playlist.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.resumePosition = 0;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// When this playlist is the one playing, prev and next go to the service. Otherwise
			// only this playlist's current index moves and the list is redrawn, without starting
			// playback.
			if (this.isPlayingCurrentPlaylist()) {
				this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				return;
			}
			if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			if (this.isPlayingCurrentPlaylist()) {
				this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				return;
			}
			if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (this.getRepeatMode()) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row index; -1 marks an item not built by this screen's row menu,
		// so super handles it.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			// Ringtone, notification and alarm take the same path: go straight to the storage
			// permission step when settings can be written, else ask for the settings grant first.
			case 1: {
				if (!this.ringtoneAllowed) return true;
				if (canWriteSettings()) {
					this.requestAndSetSound(1, trackIndex);
				}
				else {
					this.requestSettingsPermission(1, trackIndex);
				}
				return true;
			}
			case 2: {
				if (!this.notificationAllowed) return true;
				if (canWriteSettings()) {
					this.requestAndSetSound(2, trackIndex);
				}
				else {
					this.requestSettingsPermission(2, trackIndex);
				}
				return true;
			}
			case 3: {
				if (!this.alarmAllowed) return true;
				if (canWriteSettings()) {
					this.requestAndSetSound(3, trackIndex);
				}
				else {
					this.requestSettingsPermission(3, trackIndex);
				}
				return true;
			}
			case 4: {
				if (!this.shareAllowed) return true;
				// Shares describeTrack's text for the row, falling back to a listening_to text
				// with the app name when the track yields nothing.
				AudioItem audioItem = null;
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(trackIndex);

					if (audioItem != null) {

						String shareText = describeTrack(audioItem);
						if (shareText.length() == 0) {
							shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelId));
						}

						Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						this.startActivity(shareIntent);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case 6: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The row is stored as pendingItem before dialog 3 is shown, because
						// onPrepareDialog for dialog 3 reads it to start the info fetch.
						this.pendingItem = audioItem;
						this.showDialog(3);
					}
				}
				return true;
			}
			// Download and then play. The play intent carries the row index, playlist id, manager
			// prefix, title and a PendingIntent that reloads the saved playlist. It is wrapped in
			// a PendingIntent whose request code is fresh from IdGenerator, so it does not
			// overwrite another pending play intent. The cache service gets it directly when
			// bound, or through a DOWNLOAD intent otherwise.
			case 11: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							int cacheCode = IdGenerator.next();
							Playlist updatePlaylist = this.playlist;
							String label = audioItem.title;

							Intent intent = new Intent("com.mivorio.dev821064.app954568.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
							if (updatePlaylist != null) intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_ID", updatePlaylist.id);
							intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX", Audio515802_PlaylistManager.getActionPrefix());
							if (label != null && !label.isEmpty()) intent.putExtra("com.mivorio.dev821064.app954568.extra.TITLE", label);
							Intent loadIntent = Audio515802_PlaylistManager.createLoadIntent(this, "Audio515802_playlist.json");
							intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent callback = PendingIntent.getService(this, cacheCode, intent, 0);
							if (callback == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}

							if (this.cacheService != null) {
								this.cacheService.download(audioItem.url, false, true, callback);
							}
							else {
								Intent cacheIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT", callback);
								this.startService(cacheIntent);
							}
							// break instead of return, so the analytics calls after the switch run
							// for this case.
							break;
						}
					}
				}
				return true;
			}
			// Download only: no autoplay and no callback, and only for cacheable items that are
			// not live streams.
			case 12: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

						if (this.cacheService != null) {
							this.cacheService.download(audioItem.url);
						}
						else {
							Intent cacheIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
							cacheIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);
							this.startService(cacheIntent);
						}
					}
				}
				return true;
			}
			// Cancelling needs a bound cache service; without one the selection is ignored.
			case 13: {
				if (this.playlist != null && this.cacheService != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						this.cacheService.cancelDownload(audioItem.url);
					}
				}
				return true;
			}
			case 14:
			case 15: {
				// Both groups play the row, and fall through to the analytics calls after the
				// switch.
				this.playTrack(trackIndex);
				break;
			}
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing.
			case 16: {
				if (this.audioService != null && this.playlist != null) {
					Playlist serviceQueue = this.audioService.getPlaylist();
					boolean selectedPlayingPlaylist = this.playlist.isSameAs(serviceQueue) && this.playlist.isCurrentIndex(trackIndex);
					if (selectedPlayingPlaylist) {
						this.audioService.resumePosition = 0;
						this.audioService.setContinuePlayback(false);
						Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
				}
				return true;
			}

			case 17: {
				if (this.audioService != null && this.playlist != null) {
					Playlist serviceQueue = this.audioService.getPlaylist();
					boolean selectedPlayingPlaylist = this.playlist.isSameAs(serviceQueue) && this.playlist.isCurrentIndex(trackIndex);
					if (selectedPlayingPlaylist) {
						this.audioService.resumePosition = 0;
						this.audioService.setContinuePlayback(false);
						Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
				}
				return true;
			}
			// Restart from the beginning: for the playing row the player seeks to 0 and the saved
			// cache progress is zeroed. For any other row only the saved progress is zeroed, and
			// that requires a bound cache service. The list redraws when something changed.
			case 18: {
				if (this.audioService != null && this.playlist != null) {
					Playlist serviceQueue = this.audioService.getPlaylist();
					boolean selectedPlayingPlaylist = this.playlist.isSameAs(serviceQueue) && this.playlist.isCurrentIndex(trackIndex);
					boolean modifiedPlaylist = false;
					if (selectedPlayingPlaylist) {
						this.audioService.resumePosition = 0;
						this.audioService.setContinuePlayback(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) this.cacheService.setProgress(this.playlist.getItemKey(trackIndex), 0);
						modifiedPlaylist = true;
					}
					else if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.getItemKey(trackIndex), 0);
						modifiedPlaylist = true;
					}
					if (modifiedPlaylist) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				return true;
			}

			// Deletes the row's cached file, through the bound cache service or through a DELETE
			// intent when it is not bound.
			case 19: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCache(audioItem.url);
						}
						else {
							Intent cacheIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
							this.startService(cacheIntent);
						}
					}
				}
				return true;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		// Reached only by the cases that break, 11 and 14/15; every other case returns inside the
		// switch.
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info from the info fields and keeps its inflated view in infoView
		// for onPrepareDialog. Dialog 3 is the progress shown while the info is fetched.
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				this.infoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(this.infoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										// Closing the info dialog clears showingTrackInfo, so it
										// is not shown again after the activity is recreated.
										Audio515802.this.showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										Audio515802.this.showingTrackInfo = false;
									}
								});
				Dialog dialog = builder.create();
				return dialog;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the wait cancels the running info task, closes any open asset
						// descriptor, clears the pending state and removes dialog 3, so the next
						// request builds a fresh dialog.
						if (Audio515802.this.pendingTask != null) {
							Audio515802.this.pendingTask.cancel(true);
							if (Audio515802.this.pendingFd != null) {
								try {
									Audio515802.this.pendingFd.close();
								}
								catch (IOException e) {
									// Already closed.
								}
							}
							Audio515802.this.pendingTask = null;
							Audio515802.this.pendingFd = null;
							Audio515802.this.pendingItem = null;
							Audio515802.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);

		// Fills the info dialog on every show. Each of artist, album, year, stream data and
		// description gets its heading, line and text shown only when the value is non-empty, and
		// hidden with GONE otherwise.
		if (id == 2) {
			if (this.showingTrackInfo && this.infoView != null) {
				TextView titleView = (TextView) this.infoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(this.infoTitle != null && this.infoTitle.length() > 0 ? this.infoTitle : this.getString(R.string.track_has_no_title));
				}

				View artistHeading = this.infoView.findViewById(R.id.artist_heading);
				View artistLine = this.infoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) this.infoView.findViewById(R.id.artist_text);
				if (this.infoArtist != null && this.infoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(this.infoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistView != null) artistView.setVisibility(View.GONE);
				}

				View albumHeading = this.infoView.findViewById(R.id.album_heading);
				View albumLine = this.infoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) this.infoView.findViewById(R.id.album_text);
				if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(this.infoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumView != null) albumView.setVisibility(View.GONE);
				}

				View yearHeading = this.infoView.findViewById(R.id.year_heading);
				View yearLine = this.infoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) this.infoView.findViewById(R.id.year_text);
				if (this.infoYear != null && this.infoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(this.infoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearView != null) yearView.setVisibility(View.GONE);
				}

				View shoutcastHeading = this.infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
				if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(this.infoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
				}

				View descriptionHeading = this.infoView.findViewById(R.id.description_heading);
				View descriptionLine = this.infoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) this.infoView.findViewById(R.id.description_text);
				if (this.infoDescription != null && this.infoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(this.infoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a posted runnable, after the
						// dialog has laid out its content.
						final ScrollView scrollView = (ScrollView) this.infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio515802.this.infoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null) descriptionView.setVisibility(View.GONE);
				}

			}
		}
		else
		if (id == 3) {
			// Starts the fetch for pendingItem each time dialog 3 is prepared. Live streams use
			// TrackInfoFetchTask unless their URL is the last one that failed, in which case empty
			// info is shown at once. Asset items read the file through an AssetFileDescriptor, and
			// other items use StreamInfoTask.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (this.hasNewHtml(item.url)) {
						this.pendingItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoReady(final TrackInfo2 info2) {
								final Handler pendingHandler = Audio515802.this.uiHandler;
								if (pendingHandler != null) {
									pendingHandler.post(new Runnable() {
										@Override
										public void run() {
											Audio515802.this.showTrackInfo(item, info2);
										}
									});
								}
							}
							@Override
							public void onTrackInfoFailed() {
								// Remembering the failed URL makes hasNewHtml reject it, so the
								// next request for the same stream skips the fetch.
								Audio515802.this.lastBadHtml = item.url;
								onTrackInfoReady(null);
							}
						};
						TrackInfoFetchTask shoutcastTask = new TrackInfoFetchTask(callback);
						this.pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.url});
					}
					else {
						this.showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else {
					this.pendingItem = item;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfoReady(final TrackInfo2 info2) {
							Audio515802.this.showTrackInfo(item, info2);
						}
						@Override
						public void onTrackInfoFailed() {
							onTrackInfoReady(null);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						this.pendingTask = assetTask;
						try {
							String path = item.url;
							// Asset paths are relative to the playlist's audio folder when one is
							// set; an empty folder leaves the URL as the path.
							if (this.playlist != null && this.playlist.audioFolder != null && !"".equals(this.playlist.audioFolder)) path = this.playlist.audioFolder + "/" + path;
							this.pendingFd = this.getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[]{this.pendingFd});
						}
						catch (IOException e) {
							// When the asset cannot be opened, the pending state is cleared and
							// empty info is shown, which also removes the progress dialog.
							e.printStackTrace();
							this.pendingTask = null;
							this.pendingItem = null;
							if (this.uiHandler != null) {
								this.uiHandler.post(new Runnable() {
									@Override
									public void run() {
										Audio515802.this.showTrackInfo(item, TrackInfo2.empty());
									}
								});
							}
						}
					}
					else {
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						this.pendingTask = streamTask;
						streamTask.execute(new String[]{item.url});
					}
				}
			}
			else {
				// With nothing pending, dialog 3 is removed in a posted runnable rather than
				// during its own preparation.
				if (this.uiHandler != null) {
					this.uiHandler.post(new Runnable() {
						@Override
						public void run() {
							Audio515802.this.removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * The item, task and asset descriptor of the info fetch in progress; showTrackInfo, the
	 * progress dialog's cancel and onDestroy clear them.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	AssetFileDescriptor pendingFd;

	/**
	 * URL of the last stream whose info fetch failed; saved as "LastBad7Html" and compared by
	 * hasNewHtml.
	 */
	volatile String lastBadHtml;
	/**
	 * Content and scroll offset of the info dialog. They are kept in fields so onPrepareDialog can
	 * fill the dialog again after a restart, and they are saved and restored with the instance
	 * state.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;

	private void showTrackInfo(final AudioItem item, final TrackInfo2 info2) {
		// Clears the pending fetch state at once, then builds the dialog contents in a runnable
		// posted to the UI handler.
		this.pendingTask = null;
		this.pendingFd = null;
		this.pendingItem = null;
		if (this.uiHandler != null) {
			this.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					Audio515802.this.removeDialog(3);

					String title = null;
					String extra = "";

					// With info, the title is the item title, a blank line, then the song title
					// when there is one. The extra lines give online status, current and unique
					// listeners, peak, maximum and bitrate, one per line. Without info only the
					// item title is shown.
					if (info2 != null && info2 != TrackInfo2.empty()) {
						String sep = System.getProperty("line.separator");
						if (info2.getSongTitle().length() > 0) {
							title = item.title + sep + sep + info2.getSongTitle();
						}
						else {
							title = item.title;
						}
						extra = Audio515802.this.getString(info2.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
							+ Audio515802.this.getString(R.string.metadata_current_listeners, info2.currentListeners, info2.uniqueListeners) + sep
							+ Audio515802.this.getString(R.string.metadata_peak_listeners, info2.peakListeners) + sep
							+ Audio515802.this.getString(R.string.metadata_max_listeners, info2.maxListeners) + sep
							+ Audio515802.this.getString(R.string.metadata_bitrate, info2.bitrate);
					}
					else {
						title = item.title;
					}
					Audio515802.this.infoTitle = title;
					Audio515802.this.infoShoutcast = extra;
					// Artist, album and year are cleared, so those sections stay hidden in the
					// info dialog; the description comes from the item.
					Audio515802.this.infoArtist = "";
					Audio515802.this.infoAlbum = "";
					Audio515802.this.infoYear = "";
					Audio515802.this.infoDescription = item.description;
					Audio515802.this.infoScrollY = 0;
					Audio515802.this.showingTrackInfo = true;
					Audio515802.this.showDialog(2);
					Audio515802.this.hasNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Returns false for a null URL or for the URL of the last failed fetch, true otherwise.
	 */
	private boolean hasNewHtml(String html) {
		if (html == null || html.equals(this.lastBadHtml)) {
			return false;
		}
		return true;
	}

	boolean showingTrackInfo;
	View infoView;

	/**
	 * Negative positions are ignored; any other row is played.
	 */
	@Override public void onPlaylistItemClick(final int index) {
		if (index < 0) return;
		this.playTrack(index);
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(Audio515802.this,
			(LinearLayout) Audio515802.this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);

			if (this.progressWhenReady) {
				this.showRefreshSpinner();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				int selectedShuffleMode = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedShuffleModeMenuItem = shuffleSubMenu.findItem(selectedShuffleMode);
				if (selectedShuffleModeMenuItem != null) {
					selectedShuffleModeMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int selectedRepeatMode = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						selectedRepeatMode = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						selectedRepeatMode = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						break;
				}
				MenuItem selectedRepeatModeMenuItem = repeatSubMenu.findItem(selectedRepeatMode);
				if (selectedRepeatModeMenuItem != null) {
					selectedRepeatModeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private MenuItem refreshItem;

	private boolean progressWhenReady;

	/**
	 * When the refresh item does not exist yet, the request is remembered in progressWhenReady and
	 * honored in onCreateOptionsMenu.
	 */
	void showRefreshSpinner() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.progressWhenReady = false;
		}
		else {
			this.progressWhenReady = true;
		}
	}
	/**
	 * Always clears the remembered request, even when there is no item to collapse.
	 */
	void hideRefreshSpinner() {
		if (this.refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		this.progressWhenReady = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean callSuper = true;
		switch (item.getItemId()) {
			// Refresh saves the list position, then rebuilds the playlist from resources through
			// the manager.
			case R.id.refresh: {
				this.savePlaybackState();
				this.expandPlaylist();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				callSuper = false;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				callSuper = false;
				break;
			}
			case R.id.share: {
				String shareText = "";

				// Share prefers what the prepared player reports: its now-playing text, unless
				// that is the no_track placeholder, followed by the current item's web URL.
				// Without a prepared player the playlist's current item is described, and the app
				// name is the last fallback.
				if (this.audioService != null && this.audioService.isPrepared()) {
					// Add currently-playing track information first
					String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasWebUrl()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += audioItem.url;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(this.playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelId));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				this.startActivity(shareIntent);
				callSuper = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				callSuper = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				callSuper = false;
				break;
			}
			case R.id.repeat_mode_off: {
				// The repeat choices are handled only when a playlist exists; otherwise callSuper
				// stays true and super gets the item.
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					callSuper = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					callSuper = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					callSuper = false;
				}
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				callSuper = false;
				break;
			}
			default: {
				break;
			}
		}
		// Handled items return true without calling super. Unknown items still go to super.
		if (!callSuper) return true;
		if (super.onOptionsItemSelected(item)) return true;
		return false;
	}

	private int displayRotation = -1;
	private int autoPlayTrack = -1;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler uiHandler = new Handler();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio515802_activity_title);

		// Inflates the control bar layout into the stub, then hooks the control buttons to
		// onClick.
		ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) this.playButton = (ImageButton) this.findViewById(R.id.play);
		if (this.playButton != null) this.playButton.setOnClickListener(this);
		if (this.pauseButton == null) this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);

		ImageButton prevImageButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevImageButton != null) prevImageButton.setOnClickListener(this);
		ImageButton nextImageButton = (ImageButton) this.findViewById(R.id.next);
		if (nextImageButton != null) nextImageButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.appLabelId == -1) this.appLabelId = AppInfo.getAppNameResId(this);

		boolean gettingTrackInfo;
		// Restores the info dialog state, the status title, the spinner request and the refresh
		// flags. A saved pendingItem means a fetch was running, which counts as getting track
		// info.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = gettingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				gettingTrackInfo = true;
			}
			this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.infoYear = savedInstanceState.getString("TrackInfoYear");
			this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}

		Intent intent = this.getIntent();
		// autoPlayTrack is read only on a fresh start, so recreating the activity does not play
		// the track again.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.reloadPending = false;

		// When the manager is idle, resources that make the playlist expandable lead to a load of
		// the saved playlist file. The maximum age is 86400000 ms, or 24 hours, and 0 while track
		// info is shown or being fetched. Otherwise the playlist is built straight from the
		// resource arrays and shown at once.
		if (!Audio515802_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio515802_track_types, R.array.Audio515802_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				this.loadPlaylist((!this.showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.prefix = "Audio515802/playlist_954568_821064_515802";
				Playlist.PlaylistExpander playlistExpander = builder.fromResources(this, R.array.Audio515802_track_files, R.array.Audio515802_track_titles, R.array.Audio515802_track_descriptions, R.array.Audio515802_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = this.getShuffleMode();
				playlistExpander.repeatMode = this.getRepeatMode();
				playlistExpander.ownerClassName = this.getClass().getName();
				this.playlist = playlistExpander.build();

				this.refreshTrackList();
			}
		}
		else {
			// When the manager is busy, its broadcast will deliver the playlist; only the refresh
			// flags are set on a fresh start, and the spinner shows during expansion.
			if (savedInstanceState == null) {
				this.needRefresh = this.playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio515802_track_types, R.array.Audio515802_track_files);
			}
			if (Audio515802_PlaylistManager.isExpanding(this)) {
				this.showRefreshSpinner();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) this.displayRotation = defaultDisplay.getRotation();

		this.applyToolbarColors(-1);
	}

	// Save values that could change or be updated in the background...
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Captures the info dialog's live scroll offset when it is showing; the keys written here
		// must match the ones onCreate reads.
		super.onSaveInstanceState(outState);

		if (this.pendingItem != null) outState.putParcelable("GettingTrackInfo", this.pendingItem);
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.infoView != null) {
			View scrollView = this.infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.infoTitle);
		outState.putString("TrackInfoAlbum", this.infoAlbum);
		outState.putString("TrackInfoArtist", this.infoArtist);
		outState.putString("TrackInfoYear", this.infoYear);
		outState.putString("TrackInfoShoutcast", this.infoShoutcast);
		outState.putString("TrackInfoDescription", this.infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position is saved each time the screen loses focus, so refreshTrackList can
		// scroll back to it.
		this.savePlaybackState();

		this.configRetained = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause resets the
		// flag.
		this.configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running info fetch so its callbacks do not reach a destroyed screen.
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen, an expandable playlist is refreshed from the manager's recorded
		// status: EXPANDED triggers a new expansion, and SAVED reloads the file with a maximum age
		// of 24 hours.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio515802_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding.
		if (this.playlistExpandable && !Audio515802_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.syncTask != null) {
			this.syncTask.cancel(true);
			this.syncTask = null;
		}

		// Unbinds also while a bind is still pending, because bindService has already been called
		// for it.
		if (this.serviceBound || this.serviceBindPending) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindPending = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.serviceReceiver != null) this.broadcastManager.unregisterReceiver(this.serviceReceiver);
		this.serviceReceiver = null;

		if (this.ringtoneReceiver != null) this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
		this.ringtoneReceiver = null;

		if (this.playlistReceiver != null) this.broadcastManager.unregisterReceiver(this.playlistReceiver);
		this.playlistReceiver = null;

		this.stopBlinking();

		// Views cached in fields are dropped here, and the setters look them up again after
		// onStart.
		this.trackTitleView = null;
		this.seekBar = null;

		this.hideRefreshSpinner();
	}

	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// Binds to the audio service with the START action; onServiceConnected then does the
		// playlist reconciliation and any autoplay.
		if (!this.serviceBound && !this.serviceBindPending) {
			this.serviceBindPending = true;
			Intent intent = new Intent("com.mivorio.dev821064.app954568.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound alongside, so the cache actions of the row menu reach it.
		if (!this.cacheBound) {
			// cacheBound takes bindService's result, so a failed bind is tried again on the next
			// onStart.
			this.cacheBound = this.bindService(new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class),
				this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, which pairs with
		// onStop nulling every field after unregistering.
		if (this.serviceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev821064.app954568.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.serviceReceiver = new AudioServiceReceiver();
			if (this.serviceReceiver != null) this.broadcastManager.registerReceiver(this.serviceReceiver, intentFilter);
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
		}

		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev821064.app954568.Audio515802.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev821064.app954568.Audio515802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev821064.app954568.Audio515802.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev821064.app954568.Audio515802.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev821064.app954568.Audio515802.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
		}

		this.updatePlayerUi();
	}

	private void setTrackTitle(String title) {
		// The text is recorded even when the view cannot be found, so it can be saved and compared
		// later.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) this.trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) this.currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) this.totalTimeView.setText(text);
	}

	/**
	 * Updates the playback UI based on the information
	 * retrieved from the {@link com.mivorio.dev821064.app954568.AudioService}.
	 */
	private void updatePlayerUi() {
		// The seek bar is looked up on every call because onStop clears the field.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

		if (this.seekBar == null) return;

		// When no service is bound or it plays another playlist, the bar shows a disabled seek
		// bar, zero times, the no_track title and the play button.
		if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
			this.seekBar.setEnabled(false);

			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopBlinking();

			RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
			if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();

			return;
		}
		this.seekBar.setEnabled(true);

		if (this.audioService.isPrepared()) {
			this.seekBar.setMax(this.audioService.getDuration());
			// The service's now-playing text replaces the title only when no title view is cached
			// yet or the title is empty or no_track, so an error message set by the receiver stays
			// up.
			if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
				this.setTrackTitle(this.audioService.getNowPlayingText());
			}
			int position = this.audioService.getPosition();
			if (position != -1) {
				this.seekBar.setProgress(position);
				this.setCurrentTimeText(TimeFormatter.format(position));
			}
			else {
				this.seekBar.setProgress(0);
				this.setCurrentTimeText("0:00");
			}
			int max = this.audioService.getDuration();
			if (max != -1) {
				this.setTotalTimeText(TimeFormatter.format(max));
			}
			else {
				this.setTotalTimeText("0:00");
			}

			// Starts the one-second progress polling only while playing.
			if (this.audioService.isPlaying()) {
				this.seekBar.postDelayed(this.progressUpdater, 1000);
			}
		}
		else {
			this.seekBar.setProgress(0);
		}

		// The listener is replaced on each call. A user drag seeks the player only when it plays
		// this playlist; otherwise only the displayed time follows the thumb.
		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				if (fromUser && Audio515802.this.audioService != null) {
					if (Audio515802.this.isPlayingCurrentPlaylist()) Audio515802.this.audioService.seekTo(progress);
					Audio515802.this.setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekbar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekbar) { }
		});

		this.updatePlayPauseButtons(this.audioService.isPlaying());
	}

	/**
	 * True only when a service is bound, this screen has a playlist, and that playlist is the same
	 * as the service's queue.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (this.audioService == null) return false;
		if (this.playlist == null) return false;
		return this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Updates the playback UI with the state of the
	 * audio playback.
	 * @param playing
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible. Pause appears only when playback is on and the
		// service plays this playlist, so playing=true for another playlist still shows play.
		boolean btnPause = false;
		if (playing) {
			btnPause = this.isPlayingCurrentPlaylist();
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (btnPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}

		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (btnPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stops the blinking of the current time text
	 * and makes it visible again.
	 */
	private void stopBlinking() {
		// Does nothing until the current-time view has been looked up once by setCurrentTimeText.
		if (this.blinkTimer == null || this.currentTimeView == null) return;
		this.blinkTimer.stop();
		this.currentTimeView.setVisibility(View.VISIBLE);
	}

	private void loadPlaylist(long maxAge) {
		// Loading runs in the manager service; the outcome arrives as PLAYLIST_LOADED,
		// PLAYLIST_NOT_LOADED or ERROR at PlaylistManagerReceiver.
		Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515802.PlaylistManager.action.LOAD", null, this, Audio515802_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515802_playlist.json");
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515802.PlaylistManager.action.SAVE", null, this, Audio515802_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515802_playlist.json");
		// The playlist is handed over through the manager's static current playlist before the
		// SAVE request for the same file name is started.
		Audio515802_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		// Seeds the manager with an empty playlist that carries the current modes and owner class.
		// It then passes the resource array ids to expand from, the file name and a request to
		// save afterwards. The result arrives as PLAYLIST_EXPANDED, and the spinner shows until
		// then.
		Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515802.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio515802_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.prefix = "Audio515802/playlist_954568_821064_515802";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
		builder.shuffleMode = shuffleMode;
		Playlist.RepeatMode repeatMode = this.getRepeatMode();
		builder.repeatMode = repeatMode;
		builder.ownerClassName = this.getClass().getName();
		Audio515802_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515802_track_files);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515802_track_titles);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515802_track_descriptions);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515802_track_types);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515802_playlist.json");
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		this.showRefreshSpinner();
	}

	private SharedPreferences getAudioPrefs() {
		// A preferences file separate from the activity's own getPreferences file, which holds the
		// list position and player state.
		return this.getSharedPreferences("com.mivorio.dev821064.app954568.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode value = null;
		SharedPreferences preferences = this.getAudioPrefs();
		// The stored mode name is read with SEQUENTIAL as the default, so a fresh install starts
		// in order.
		if (preferences != null) value = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (value == null) {
			if (this.playlist != null) value = this.playlist.shuffleMode;
			else if (this.audioService != null) value = this.audioService.getShuffleMode();
			else value = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return value;
	}


	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode temp = null;
		SharedPreferences preferences = this.getAudioPrefs();
		// The stored repeat name is read with OFF as the default.
		if (preferences != null) temp = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (temp == null) {
			if (this.playlist != null) temp = this.playlist.repeatMode;
			else if (this.audioService != null) temp = this.audioService.getRepeatMode();
			else temp = Playlist.RepeatMode.OFF;
		}
		return temp;
	}

	/**
	 * Applies a shuffle mode to this playlist, reshuffling it for SHUFFLE, and to the service's
	 * queue. The queue is reshuffled only when it does not already share its order with this
	 * playlist, so one shared object is not shuffled twice. The mode is then persisted, and a
	 * toast is shown only for a non-empty message; the options menu passes null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) this.playlist.shuffle();
		}
		Playlist queue = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (queue != null) {
			queue.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist == null || !queue.sharesOrderWith(this.playlist)) queue.shuffle();
			}
		}
		this.updateShuffleIndicator(mode);
		SharedPreferences prefs = this.getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) this.showToast(msg);
	}


	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		// The service receives the mode through its setter, the playlist through its field; both
		// are updated before the indicator and the stored preference.
		if (this.audioService != null) this.audioService.setRepeatMode(mode);
		if (this.playlist != null) this.playlist.repeatMode = mode;
		this.updateRepeatIndicator(mode);
		SharedPreferences prefs = this.getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) this.showToast(msg);
	}

	/**
	 * SHUFFLE keeps the current icon and switches to the active color; SEQUENTIAL and any other
	 * value reset the icon and use the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (indicator == null) return;
		switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * OFF uses the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon, and
	 * ALL_TRACKS the plain icon; the color chosen in the switch is applied after it.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (indicator == null) return;
		int color = this.activeColor;
		switch (mode) {
			case OFF:
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = this.inactiveColor;
				break;

			case ONE_TRACK:
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				break;

			case ALL_TRACKS:
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				break;

			default:
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private Toast toast = null;

	@Override
	protected void onResume() {
		super.onResume();
	}

	private boolean hasPhoneHardware() {
		// A missing telephony service counts as having a phone; otherwise any phone type except
		// NONE does.
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
	 * saved list position.
	 */
	private void refreshTrackList() {
		if (this.recyclerView == null) return;

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio515802));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(this.playlist);
		}

		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) this.layoutManager.scrollToPosition(listIndex);
		}

		if (this.playlist != null && this.audioService != null) {
			// A requested track plays only if the service is stopped, or paused on a different
			// playlist, so playback already running is not interrupted. autoPlayTrack is consumed
			// either way.
			if (this.autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else if (this.reloadPending) {
				boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
					this.playTrack(0);
				}
			}
			else {
				// With no autoplay and no reload pending there is nothing to clear, so the method
				// returns here.
				return;
			}
			this.reloadPending = false;
		}
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
}
