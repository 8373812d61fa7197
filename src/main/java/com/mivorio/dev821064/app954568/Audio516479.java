/*
 * Runs a playlist screen for audio tracks that drives a bound playback service and a bound cache
 * service, and mirrors their state in a seek bar, play and pause buttons, a title line and a list
 * of rows. The playlist is either built at once from resource arrays or loaded, expanded and saved
 * by a playlist manager service, which reports back through local broadcasts; the activity then
 * hands the new list to the playback service. onStart binds both services and registers three
 * receivers, and onStop saves the playlist, unbinds the services and unregisters the receivers.
 * Row context menus choose an action by group id: track info, caching, playback, or setting the
 * row as a sound. Setting a sound is gated by write-settings and storage permission steps, and the
 * pending request is held in two fields between them. Shuffle and repeat modes live in shared
 * preferences and are pushed into both the local playlist and the service's.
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

public class Audio516479 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Obtained in onCreate. All three receivers register with it in onStart and unregister in
	 * onStop, so they only see broadcasts sent inside this app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker helper;
	private static boolean defaultFlag;
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	/**
	 * True from the moment bindService is called until onStop. Together with serviceBound, it
	 * stops onStart from binding again before onServiceConnected arrives.
	 */
	private boolean serviceBinding;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Holds the return value of bindService, so it is true as soon as binding starts. It is
	 * cleared on disconnect or in onStop.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Content view of dialog 2, created in onCreateDialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text of the track info dialog. showTrackInfo writes them,
	 * onSaveInstanceState saves them and onCreate restores them, so the dialog can be redrawn
	 * after recreation. A null or empty value hides that section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is loading behind dialog 3. The row menu sets it before showDialog(3). It is
	 * saved as a parcel so a recreated activity knows a fetch was under way, and it is cleared
	 * once showTrackInfo runs or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask currentTask;
	/**
	 * Asset descriptor given to the asset metadata task. This class closes it only when the fetch
	 * is cancelled.
	 */
	AssetFileDescriptor pendingFd;
	/**
	 * URL of the last live stream whose metadata fetch failed. isNewHtml compares against it, so
	 * the same stream is not fetched again and its info is shown from the item instead.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.resourcesLoaded reports the track arrays as loaded. The list is then
	 * loaded, expanded and saved by the playlist manager instead of being built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start row 0 once both the playlist and the service exist. onCreate sets it false,
	 * and refreshList or onServiceConnected consume it.
	 */
	private boolean autoPlayPending;
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be showing. Its buttons and cancel clear it, and
	 * onSaveInstanceState uses it to decide whether to read the scroll offset.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSession pendingInfoTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	static {
		helper = new MivorioActivity.ParentChecker();
		defaultFlag = true;
	}

	public Audio516479() {
		this.serviceBinding = false;
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, then redraws the
	 * indicator. It stores the mode name under PLAYLIST_MODE in the player preferences and shows
	 * message as a toast only when it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			// Each switch to SHUFFLE reorders the local list again.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			// The service list is shuffled only when there is no local list or sharesOrderWith
			// reports false. Otherwise only its mode field changes.
			boolean shouldShuffle = false;
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist == null) {
					shouldShuffle = true;
				} else if (!servicePlaylist.sharesOrderWith(this.playlist)) {
					shouldShuffle = true;
				}
			}
			if (shouldShuffle) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(mode);
		SharedPreferences prefs = this.getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the mode is stored before the toast appears and
				// before any later getShuffleMode reads it.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * SEQUENTIAL tints the button with the muted tintColor and resets the icon. SHUFFLE tints it
	 * with accentColor and keeps whatever icon is set. Nothing happens if the layout has no
	 * shuffle button.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color = -1;
			switch (mode) {
				case SEQUENTIAL: {
					color = this.tintColor;
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				}
				case SHUFFLE: {
					color = this.accentColor;
					break;
				}
				default: {
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			return;
		}
	}

	/**
	 * The service takes the repeat mode through its own setter, while the local playlist takes it
	 * as a field. The indicator, the REPEAT_MODE preference and the optional toast follow, as in
	 * setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);

		SharedPreferences prefs = this.getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in tintColor. ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both finally tinted with accentColor by the call after the
	 * switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color = -1;
			switch (mode) {
				case OFF: {
					color = this.tintColor;
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				}
				case ONE_TRACK: {
					color = this.accentColor;
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				}
				case ALL_TRACKS: {
					color = this.accentColor;
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;
				}
				default: {
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			return;
		}
	}

	/**
	 * True only when the service is connected and its playlist isSameAs this screen's list.
	 * AudioServiceReceiver drops every broadcast when this is false.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to handler. handler was created
	 * with the activity, so the dialogs are touched on that thread whichever thread calls this.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		this.currentTask = null;
		this.pendingItem = null;
		this.pendingFd = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				public void run() {
					// Dialog 3 is the progress dialog. Removing it, rather than dismissing it,
					// makes onCreateDialog build a fresh one the next time.
					Audio516479.this.removeDialog(3);

					String infoText = null;

					// With real stream info, the song title goes below the item title after a
					// blank line, and a status block lists online state, current and unique
					// listeners, peak and max listeners, and bitrate. With empty info, only the
					// item title is shown.
					if (info != null && info != TrackInfo2.empty()) {
						String newline = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						infoText = getString(info.online != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline)
								+ newline
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ newline
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ newline
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ newline
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}

					// Artist, album and year are always blank on this path, so those sections stay
					// hidden. The description comes from the item.
					Audio516479.this.trackInfoShoutcast = infoText != null ? infoText : "";
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// New info starts scrolled to the top. onSaveInstanceState overwrites this
					// offset only while the dialog is showing.
					Audio516479.this.trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * statusText keeps the text even when there is no view, so it can be saved and compared with
	 * no_track later. The view is looked up on demand and cached; onStop and playTrack drop the
	 * cache so it is looked up again.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
			return;
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * playVisible is true only while playback runs on this screen's list; then the pause button
	 * replaces the play button. In every other case play shows and pause hides.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playVisible = isPlaying && this.isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playVisible) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playVisible) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Rebuilds the player strip from the service's state and does nothing if the layout has no
	 * seek bar. With the service on this list, the bar is enabled and sized to the duration, and
	 * the once-a-second poll starts if audio is playing. Otherwise everything resets to 0:00 with
	 * the no_track title.
	 */
	private void refreshPlayerUi() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is taken from the service only when nothing or no_track is
					// showing, so a title already set by a broadcast is not overwritten.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					int progress = this.audioService.getPosition();
					// A position of -1 counts as unknown and is shown as 0:00 with the bar at the
					// start.
					if (progress != -1) {
						this.seekBar.setProgress(progress);
						this.setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTimeText(TimeFormatter.format(duration));
					} else {
						this.setTotalTimeText("0:00");
					}
					if (this.audioService.isPlaying()) {
						// The poll is posted on the seek bar itself. progressRunnable keeps
						// reposting itself for as long as the service reports playing.
						this.seekBar.postDelayed(this.progressRunnable, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// Each refresh replaces the listener. Only drags by the user seek, and only while
				// this list is the one playing; the time label follows the thumb either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && Audio516479.this.audioService != null) {
							if (Audio516479.this.isPlayingCurrentPlaylist()) {
								Audio516479.this.audioService.seekTo(progress);
							}
							Audio516479.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();
				// The rows are redrawn so they match the reset player state.
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
		}
	}

	/**
	 * True for a non-null URL other than the last one whose fetch failed. A null URL always gives
	 * false.
	 */
	private boolean isNewHtml(String html) {
		if (html != null && !html.equals(this.lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * One Toast is reused and only its text is replaced, so quick successive messages replace each
	 * other instead of queuing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * A swatchColor of -1 asks for a color from the toolbar theme attribute, namely the contrast
	 * of that theme color. If the attribute resolves to 0, accentColor keeps its earlier value.
	 * tintColor is a blend of the theme color with accentColor and is used for the shuffle and
	 * repeat indicators. The buttons and the title and time texts take accentColor itself.
	 */
	private void applyToolbarColors(int swatchColor) {
		if (swatchColor == -1) {
			int accentId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (accentId != 0) {
				swatchColor = ThemeUtils.contrastColor(ThemeUtils.getThemeColor(this, accentId));
				this.accentColor = swatchColor;
			}
		} else {
			this.accentColor = swatchColor;
		}
		this.tintColor = this.accentColor;
		int backgroundId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (backgroundId != 0) {
			this.tintColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, backgroundId), this.accentColor);
		}

		ImageView playButton = (ImageView) this.findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.accentColor);
		}
		TextView currentTime = (TextView) this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.accentColor);
		}

		ImageView previousButton = (ImageView) this.findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.accentColor);
		}
	}

	/**
	 * Asks the playlist manager to load the JSON file, passing maxAge in milliseconds. The answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516479.PlaylistManager.action.LOAD", null, this, Audio516479_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516479_playlist.json");
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * The list travels through the manager's static current-playlist slot rather than the intent,
	 * so it is set there before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516479.PlaylistManager.action.SAVE", null, this, Audio516479_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516479_playlist.json");
		Audio516479_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * If the menu does not exist yet, progressStarted stays true so onCreateOptionsMenu expands
	 * the refresh item once it appears. With the item present, it expands now and the flag is
	 * cleared.
	 */
	private void showRefreshProgress() {
		boolean needNewAction;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			needNewAction = false;
		} else {
			needNewAction = true;
		}
		this.progressStarted = needNewAction;
	}

	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressStarted = false;
	}

	/**
	 * A missing telephony service counts as having telephony. Otherwise phone type 0,
	 * PHONE_TYPE_NONE, means no phone radio, and ringtone options are withheld.
	 */
	private boolean hasTelephony() {
		TelephonyManager TelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return TelephonyMgr == null || TelephonyMgr.getPhoneType() != 0;
	}

	/**
	 * Accepts only the sound types 1, 2 and 4 that setAsSound uses. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int type) {
		int id;
		switch (type) {
			case 1: {
				id = R.string.ringtone;
				break;
			}
			case 2: {
				id = R.string.notification_sound;
				break;
			}
			case 4: {
				id = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return this.getString(id);
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes. It differs from
	 * getPreferences, which is private to this activity class and holds the list position and
	 * player state.
	 */
	private SharedPreferences getPlayerPreferences() {
		return this.getSharedPreferences("com.mivorio.dev821064.app954568.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, together with the
	 * player state name and current track. It does nothing before the layout manager exists.
	 * refreshList scrolls back to listIndex.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The stored preference wins, and its default is SEQUENTIAL, so the playlist and service
	 * fallbacks apply only when prefs is null. A stored string that names no constant makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = this.getPlayerPreferences();
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				result = this.audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Same lookup as getShuffleMode, using REPEAT_MODE with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = this.getPlayerPreferences();
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				result = this.audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Registers with the manager a playlist built from the expander's settings alone: prefix,
	 * source, stored modes and owner class. It then asks the manager to fill that list from the
	 * four resource arrays and save it afterwards. The result returns as PLAYLIST_EXPANDED, which
	 * hides the progress shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516479.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(),
				Audio516479_PlaylistManager.class
		);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.prefix = "Audio516479/playlist_954568_821064_516479";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio516479_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516479_track_files);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516479_track_titles);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516479_track_descriptions);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516479_track_types);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516479_playlist.json");
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Builds "title (album, artist, year)" from the parts that are present, then appends a web URL
	 * after a space. For example, title Song, album Live, year 1999 and no artist gives "Song
	 * (Live, 1999)". With no title, the URL alone is used; an item with neither gives an empty
	 * string, which both callers replace with the app name.
	 */
	private String buildListeningText(AudioItem item) {
		String title = "";

		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				boolean hasAlbumTitle = item.album != null && item.album.length() > 0;
				boolean hasArtistName = item.artist != null && item.artist.length() > 0;
				boolean hasDate = item.year != null && item.year.length() > 0;
				if (hasAlbumTitle || hasArtistName || hasDate) {
					title = trackTitle + " (";
					if (hasAlbumTitle) {
						title += item.album;
						if (hasArtistName) {
							title += ", " + item.artist;
						}
						if (hasDate) {
							title += ", " + item.year;
						}
					} else if (hasArtistName) {
						title += item.artist;
						if (hasDate) {
							title += ", " + item.year;
						}
					} else if (hasDate) {
						title += item.year;
					}
					title += ")";
				} else {
					title = trackTitle;
				}
				if (item.hasWebUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
			} else if (item.url != null && item.url.length() > 0) {
				title = item.url;
			}
		}

		return title.length() > 0 ? this.getString(R.string.listening_to, title) : "";
	}

	/**
	 * Stores the sound type and row, then asks the user to open the system write-settings screen.
	 * That screen returns through onActivityResult with request code 50, which resumes with the
	 * stored values. Declining or cancelling resets both to -1.
	 */
	private void requestWriteSettingsPermission(final int type, final int track) {
		this.pendingRequestCode = type;
		this.pendingRequestExtra = track;
		this.showConfirmDialog(
				this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the settings screen on this app's own
								// entry.
								intent.setData(Uri.parse("package:com.mivorio.dev821064.app954568"));
								Audio516479.this.startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								Audio516479.this.pendingRequestCode = -1;
								Audio516479.this.pendingRequestExtra = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Audio516479.this.pendingRequestCode = -1;
						Audio516479.this.pendingRequestExtra = -1;
					}
				}
		);
	}

	/**
	 * Returns early without a recycler view. The first call creates the adapter, passing this
	 * activity and the row layout; later calls only swap in the current playlist.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							this.playlist,
							R.layout.audio_list_row_audio516479
					)
			);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		// Scrolls back to the row saved in listIndex, or row 0 if none was saved.
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisible = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(firstVisible);
			}
		}

		// Auto-play waits until both the playlist and the service exist. It starts the track only
		// when the service is stopped, or paused on a different list; && binds tighter than ||, so
		// a service paused on this same list is left alone. Either way the request is used up.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean playingCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !playingCurrentPlaylist) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
				this.autoPlayPending = false;
			} else if (this.autoPlayPending) {
				boolean playingCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !playingCurrentPlaylist) {
					this.playTrack(0);
				}
				this.autoPlayPending = false;
			}
		}
	}

	/**
	 * The local cursor moves first, and then the item is read through the adapter, so recyclerView
	 * must be set. Nothing is sent to the service if the adapter has no item at index or the
	 * service is not connected.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ?
				(AudioItem) adapter.getItem(index) :
				null;
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			// The saved resume position and the continue flag are cleared before the play intent
			// goes out with the row index.
			this.audioService.resumePosition = 0;
			this.audioService.setContinuePlayback(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Dropping the cached title view makes setTrackTitle look it up again.
			this.titleView = null;
			// serviceBinding is set before bindService so onStart will not bind again. When
			// already bound, the UI refreshes at once instead of waiting for onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Checks, in order: external storage mounted, a playlist, a valid row, not a live stream, and
	 * telephony when type is 1. Each failure shows a long toast. On success, SetRingtoneService
	 * receives the item, the playlist's audio folder and the type.
	 */
	private void setAsSound(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (this.playlist != null) {
				AudioItem item = this.playlist.isValidIndex(index) ?
						this.playlist.getItem(index) :
						null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(type)),
								Toast.LENGTH_LONG)
								.show();
						return;
					}
					if (!hasTelephony() && type == 1) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
						intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this,
					this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(type)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * One listener serves both buttons, so it must tell them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * type is the request code 1 to 3 and also serves as the permission request code, so
	 * onRequestPermissionsResult can map it back to a sound type. Without the storage permission,
	 * it either explains first, when the system says a rationale should be shown, or requests at
	 * once. Either way the stored row waits for the result callback.
	 */
	private void setMediaWithPermission(final int type, final int track) {
		this.pendingRequestCode = type;
		this.pendingRequestExtra = track;
		// 0 is PackageManager.PERMISSION_GRANTED.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(
						this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(
												Audio516479.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Audio516479.this.pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										Audio516479.this.pendingRequestCode = -1;
										Audio516479.this.pendingRequestExtra = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								Audio516479.this.pendingRequestCode = -1;
								Audio516479.this.pendingRequestExtra = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type
				);
			}
		} else {
			// request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
			switch (type) {
				case 1: {
					this.setAsSound(track, 1);
					break;
				}
				case 2: {
					this.setAsSound(track, 2);
					break;
				}
				case 3: {
					this.setAsSound(track, 4);
				}
			}
			// With the permission already held, the action has run, so nothing stays pending.
			this.pendingRequestCode = -1;
			this.pendingRequestExtra = -1;
		}
	}

	/**
	 * Before API 23, write-settings access is granted at install time, so only newer systems ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean result = false;
		if (Build.VERSION.SDK_INT < 23) {
			result = true;
		} else if (Settings.System.canWrite(this)) {
			result = true;
		}
		return result;
	}

	/**
	 * Loads the content ad into contentAdLayout after the base class's own delayed load.
	 */
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio516479_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	int themeColor = -1;
	/**
	 * -1 means no set-as-sound request is waiting. While permission dialogs are open, this holds a
	 * request code from 1 to 3 and pendingRequestExtra holds the row.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestExtra = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting value of both colors until applyToolbarColors assigns them.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * These flags gate the set-as-sound and share entries in the row menu and their handlers in
	 * onContextItemSelected. showShareAction separately gates the share item in the toolbar.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = false;
	private boolean showShareAction = false;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra; -1 means no auto-play.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set when refresh progress was asked for before the menu existed; saved across recreation.
	 */
	private boolean progressStarted;

	/**
	 * Only request 50, from the write-settings screen, is handled here. If writing is now allowed
	 * and a request is pending, the flow resumes at the storage-permission step; otherwise the
	 * pending request is dropped. The base class still receives every result.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (this.canWriteSettings()) {
					if (this.pendingRequestCode != -1 && this.pendingRequestExtra != -1) {
						this.setMediaWithPermission(this.pendingRequestCode, this.pendingRequestExtra);
					}
				} else {
					this.pendingRequestCode = -1;
					this.pendingRequestExtra = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio516479_activity_title);
		// The player controls are inflated from a stub. An inflated id of -1, View.NO_ID, leaves
		// the inflated root with its own id.
		ViewStub playerControls = (ViewStub) this.findViewById(R.id.music_controls);
		if (playerControls != null) {
			playerControls.setLayoutResource(R.layout.music_controls);
			playerControls.setInflatedId(-1);
			View controls = playerControls.inflate();
			if (controls == null) {
				playerControls.setVisibility(View.GONE);
			}
		}
		// Each control is wired to this activity's onClick, and each lookup tolerates a layout
		// without that control.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton previousButton = (ImageButton) this.findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The layout must contain R.id.recycler: the next line and much of the class use it
		// directly.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeColor == -1) {
			this.themeColor = AppInfo.getAppNameResId(this);
		}
		boolean startedWithTrack = false;
		// On recreation, this restores the track info dialog state, the title text, the refresh
		// flags and any pending metadata fetch. A pending fetch item sets startedWithTrack.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			startedWithTrack = this.pendingItem != null;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = this.getIntent();
		// Auto-play is read only on a fresh start, so recreating the activity does not start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// When the manager is not busy and the resources are loaded, the list comes from the
		// manager. The max age is 0 if track info was showing or being fetched, and 86400000 ms,
		// which is 24 hours, otherwise. Without loaded resources, the list is built here from the
		// four arrays and shown at once.
		if (!Audio516479_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio516479_track_types, R.array.Audio516479_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				this.loadPlaylist(this.showingTrackInfo || startedWithTrack ? 0 : 86400000);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.prefix = "Audio516479/playlist_954568_821064_516479";
				Playlist.PlaylistExpander tracks = builder.fromResources(this,
						R.array.Audio516479_track_files,
						R.array.Audio516479_track_titles,
						R.array.Audio516479_track_descriptions,
						R.array.Audio516479_track_types
				);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = this.getShuffleMode();
				tracks.repeatMode = this.getRepeatMode();
				tracks.ownerClassName = this.getClass().getName();
				this.playlist = tracks.build();
				this.refreshList();
			}
		} else {
			// While the manager is still working, only a fresh start recomputes the flags, since
			// saved state already carries them. The refresh progress shows if an expansion is
			// running.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio516479_track_types, R.array.Audio516479_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio516479_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		// -1 makes the colors come from the theme until onToolbarSwatchReady supplies a swatch.
		this.applyToolbarColors(-1);
	}

	/**
	 * Saves the scroll position and player state every time the screen leaves the foreground, and
	 * clears retaining, which onRetainCustomNonConfigurationInstance sets.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaylistState();
		this.retaining = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Applies only to manager-backed lists. An EXPANDED status triggers a fresh expansion, and a
	 * SAVED status a load with the 24-hour max age; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio516479_PlaylistManager.getStatus(this);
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Request codes 1 to 3 come from setMediaWithPermission. On a grant, the stored row is set as
	 * the matching sound type, and other codes go to the base class. The pending request is
	 * cleared in every case, whether granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setAsSound(this.pendingRequestExtra, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setAsSound(this.pendingRequestExtra, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setAsSound(this.pendingRequestExtra, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingRequestCode = -1;
		this.pendingRequestExtra = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * These keys must match those read in onCreate. The scroll offset is read from the dialog and
	 * written only while it is showing.
	 */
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
		outState.putBoolean("StartProgressWhenActionReady", this.progressStarted);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Sets retaining before delegating; onPause clears it again.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		this.retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The share item is kept, always shown with its icon, only when showShareAction is set.
	 * refreshMenuItem is kept only while the refresh action is wanted, and a progress request
	 * saved in progressStarted is replayed now that the item exists.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStarted) {
				showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens:
	 * shuffle_mode_off for SEQUENTIAL and shuffle_mode_on for any other mode. The repeat check
	 * starts from repeat_mode_off.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode checkMode = this.getShuffleMode();
				int checkId = checkMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem checkItem = shuffleMenu.findItem(checkId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode checkMode = this.getRepeatMode();
				int checkId = R.id.repeat_mode_off;
				switch (checkMode) {
					case OFF: {
						checkId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						checkId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						checkId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem checkItem = repeatMenu.findItem(checkId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Refresh saves the list position first, so the list can scroll back once the expanded
			// playlist arrives.
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				Audio516479.getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			// The shuffle cases set handled, so super does not receive the item.
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = true;
				break;
			}
			// Repeat items count as handled only when there is a playlist; without one they pass
			// to the base class.
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;
			}
			// The share text prefers the service's now-playing text plus the current item's web
			// URL. When the service is not prepared, it uses the local current item. Empty text
			// falls back to the app name.
			case R.id.share: {
				String text = "";
				if (this.audioService != null && this.audioService.isPrepared()) {
					String track = this.audioService.getNowPlayingText();
					if (track != null && track.length() > 0 && !track.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, track);
					}
					AudioItem item1 = this.audioService.getCurrentItem();
					if (item1 != null && item1.hasWebUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item1.url;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					AudioItem item1 = this.playlist.getCurrentItem();
					text = this.buildListeningText(item1);
				}
				if (text.length() == 0) {
					text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				this.startActivity(shareIntent);
				handled = true;
				break;
			}
		}
		if (!handled) {
			return super.onOptionsItemSelected(item) ? true : false;
		} else {
			return true;
		}
	}

	/**
	 * Rows add their entries with the row index as the item id and the action as the group id, so
	 * pos is the row and the group picks the action. An id of -1 is not a row entry and goes to
	 * the base class.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		int pos = item.getItemId();
		if (pos == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Groups 1 to 3 set the row as ringtone, notification or alarm sound. With
			// write-settings access, the flow goes straight to the storage-permission step;
			// otherwise the write-settings request comes first and the flow resumes from
			// onActivityResult.
			case 1: {
				if (this.ringtoneEnabled) {
					if (this.canWriteSettings()) {
						this.setMediaWithPermission(1, pos);
					} else {
						this.requestWriteSettingsPermission(1, pos);
					}
				}
				break;
			}
			case 2: {
				if (this.notificationSoundEnabled) {
					if (this.canWriteSettings()) {
						this.setMediaWithPermission(2, pos);
					} else {
						this.requestWriteSettingsPermission(2, pos);
					}
				}
				break;
			}
			case 3: {
				if (this.alarmSoundEnabled) {
					if (this.canWriteSettings()) {
						this.setMediaWithPermission(3, pos);
					} else {
						this.requestWriteSettingsPermission(3, pos);
					}
				}
				break;
			}
			// Sharing needs shareEnabled, a playlist and an item at the row. A missing playlist or
			// item shows a toast instead of starting the chooser.
			case 4: {
				if (this.shareEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem item1 = this.playlist.getItem(pos);
						if (item1 != null) {
							String text = this.buildListeningText(item1);
							if (text.length() == 0) {
								text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			// Track info parks the item in pendingItem and opens progress dialog 3;
			// onPrepareDialog starts the fetch from it.
			case 6: {
				if (this.playlist != null) {
					AudioItem item1 = this.playlist.getItem(pos);
					if (item1 != null) {
						item1.type.isLiveStream();
						this.pendingItem = item1;
						this.showDialog(3);
					}
				}
				break;
			}
			// Cancelling a download needs the bound cache service; without it, nothing happens.
			case 13: {
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem item1 = this.playlist.getItem(pos);
					if (item1 != null) {
						this.audioCacheService.cancelDownload(item1.url);
					}
				}
				break;
			}
			// Downloads only cacheable, non-live items. Without a bound cache service, the request
			// goes out as a DOWNLOAD intent with autoplay off.
			case 12: {
				if (this.playlist != null) {
					AudioItem item1 = this.playlist.getItem(pos);
					if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(item1.url);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class
							);
							intent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", item1.url);
							intent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			}
			// Download and play: a PLAY intent for the audio service is wrapped in a PendingIntent
			// and handed to the cache service with autoplay set. The intent carries the row,
			// playlist id, manager prefix, title, and a second PendingIntent that reloads the
			// playlist file.
			case 11: {
				if (this.playlist != null) {
					AudioItem item1 = this.playlist.getItem(pos);
					if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
						int flags = 0;
						// Fresh request codes from IdGenerator keep each PendingIntent distinct.
						// PendingIntents with the same code and an equal intent would be the same
						// one and share extras.
						int requestCode = IdGenerator.next();
						Playlist playlist = this.playlist;
						String title = item1.title;
						Intent audioServiceIntent = new Intent("com.mivorio.dev821064.app954568.audio.action.PLAY", null, this, AudioService.class);
						audioServiceIntent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", pos);
						audioServiceIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							audioServiceIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_ID", playlist.id);
						}
						audioServiceIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX", Audio516479_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							audioServiceIntent.putExtra("com.mivorio.dev821064.app954568.extra.TITLE", title);
						}

						Intent loadIntent = Audio516479_PlaylistManager.createLoadIntent(this, "Audio516479_playlist.json");
						int loaderCode = IdGenerator.next();
						PendingIntent loadPendingIntent = PendingIntent.getService(
								this,
								loaderCode,
								loadIntent,
								0);
						audioServiceIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						PendingIntent pendingIntent = PendingIntent.getService(
								this,
								requestCode,
								audioServiceIntent,
								flags);
						boolean autoPlay = true;
						if (pendingIntent != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(item1.url, !autoPlay, autoPlay, pendingIntent);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", item1.url);
								intent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", autoPlay);
								intent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT", pendingIntent);

								this.startService(intent);
							}
							Audio516479.getEventName();
							this.getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;
			}
			// Stop, and pause below, act only when the row is the current track of the list the
			// service is playing; every other row is ignored.
			case 17: {
				if (this.audioService != null && this.playlist != null) {
					boolean playingCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
					boolean playingCurrentPostion = playingCurrentPlaylist && this.playlist.isCurrentIndex(pos);
					if (playingCurrentPlaylist && playingCurrentPostion) {
						this.audioService.resumePosition = 0;
						this.audioService.setContinuePlayback(false);
						Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(stopIntent);
					}
				}
				break;
			}
			case 16: {
				if (this.audioService != null && this.playlist != null) {
					boolean playingCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
					boolean playingCurrentPostion = playingCurrentPlaylist && this.playlist.isCurrentIndex(pos);
					if (playingCurrentPlaylist && playingCurrentPostion) {
						this.audioService.resumePosition = 0;
						this.audioService.setContinuePlayback(false);
						Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(pauseIntent);
					}
				}
				break;
			}
			// Deleting the cached copy goes to the bound cache service, or as a DELETE intent when
			// none is bound.
			case 19: {
				if (this.playlist != null) {
					AudioItem item1 = this.playlist.getItem(pos);
					if (item1 != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCache(item1.url);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev821064.app954568.AudioCache.action.DELETE",
									null,
									this.getApplicationContext(),
									AudioCacheService.class
							);
							intent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", item1.url);
							this.startService(intent);
						}
					}
				}
				break;
			}
			// Resets saved progress. For the current playing track, the service also seeks to 0;
			// for other rows, only the cache record is reset, and only when the cache service is
			// bound. The list redraws only if something was reset.
			case 18: {
				boolean needRefresh = false;
				if (this.audioService != null && this.playlist != null) {
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos)) {
						needRefresh = true;
						this.audioService.resumePosition = 0;
						this.audioService.setContinuePlayback(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getItemKey(pos), 0);
						}
					} else if (this.audioCacheService != null) {
						needRefresh = true;
						this.audioCacheService.setProgress(this.playlist.getItemKey(pos), 0);
					}
				}
				if (needRefresh) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Both groups start the row through playTrack.
			case 14:
			case 15: {
				this.playTrack(pos);
				Audio516479.getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while info
	 * loads. The managed-dialog system creates each once until removed, and onPrepareDialog runs
	 * on every showDialog.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Audio516479.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								Audio516479.this.showingTrackInfo = false;
							}
						})
						.create();
			}
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress stops the fetch, closes the asset descriptor if one was
				// opened, forgets the item and removes the dialog. All of this happens only when a
				// task is running.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (Audio516479.this.currentTask != null) {
							Audio516479.this.currentTask.cancel(true);
							if (Audio516479.this.pendingFd != null) {
								try {
									Audio516479.this.pendingFd.close();
								} catch (IOException e) {
									// already closed
								}
								Audio516479.this.pendingFd = null;
							}
							Audio516479.this.currentTask = null;
							pendingItem = null;
							Audio516479.this.removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Case 3 picks a fetch for pendingItem. Live streams use TrackInfoFetchTask unless the URL
	 * already failed. Assets open a descriptor under the playlist's audio folder for
	 * AssetInfoTask. Other items use StreamInfoTask. Each fetch path ends in showTrackInfo, which
	 * removes this dialog.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 3: {
				final AudioItem item = this.pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (this.isNewHtml(item.url)) {
							this.pendingItem = item;
							final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
								public void onTrackInfoReady(TrackInfo2 info) {
									showTrackInfo(item, info);
								}
								// A failed fetch shows the item's own data.
								public void onTrackInfoFailed() {
									// Remembering the failed URL makes the next request for it
									// skip the fetch.
									lastBadHtml = item.url;
									showTrackInfo(item, TrackInfo2.empty());
								}
							};
							TrackInfoFetchTask metadataTask = new TrackInfoFetchTask(callback);
							this.currentTask = metadataTask;
							metadataTask.execute(new String[]{item.url});
						} else {
							this.showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						this.pendingItem = item;
						final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							public void onTrackInfoReady(TrackInfo2 info) {
								showTrackInfo(item, info);
							}
							// A failed fetch shows the item's own data.
							public void onTrackInfoFailed() {
								showTrackInfo(item, TrackInfo2.empty());
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							this.currentTask = assetTask;
							try {
								String assetName = item.url;
								String assetFolder = this.playlist != null ? this.playlist.audioFolder : null;
								// For example, url intro.mp3 with folder audio opens
								// audio/intro.mp3. An empty or missing folder leaves the name
								// unchanged.
								if (assetFolder != null && !"".equals(assetFolder)) {
									assetName = assetFolder + "/" + assetName;
								}
								AssetFileDescriptor descriptor = this.getAssets().openFd(assetName);
								this.pendingFd = descriptor;
								assetTask.execute(new AssetFileDescriptor[]{descriptor});
							} catch (IOException e) {
								// If the asset cannot be opened, the info is shown from the item
								// alone, posted like the other paths.
								e.printStackTrace();
								this.currentTask = null;
								this.pendingItem = null;
								if (this.handler != null) {
									this.handler.post(new Runnable() {
										public void run() {
											showTrackInfo(item, TrackInfo2.empty());
										}
									});
								}
							}
						} else {
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							this.currentTask = streamTask;
							streamTask.execute(new String[]{item.url});
						}
					}
				} else if (this.handler != null) {
					this.handler.post(new Runnable() {
						public void run() {
							Audio516479.this.removeDialog(3);
						}
					});
				}
				break;
			}
			// Case 2 fills the info view from the trackInfo fields. Artist, album, year, stream
			// status and description each show their heading, divider and text only when the value
			// is non-empty. An empty title shows track_has_no_title.
			case 2: {
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
								this.trackInfoTitle :
								this.getString(R.string.track_has_no_title);
						titleText.setText(title);
					}
					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(this.trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(this.trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(this.trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(this.trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(this.trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The saved scroll offset is applied in a posted runnable, so it
								// runs after the new text is laid out.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, Audio516479.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache record of every row with files on disk and with playback. It runs in
	 * the background and returns a Boolean telling whether any record changed, and onPostExecute
	 * then redraws the list. activity must be assigned before execute, since every step reads it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio516479 activity;

		@Override
		protected java.lang.Object doInBackground(java.lang.Object[] params) {
			boolean modified = false;

			// Without a playlist and a bound cache service, nothing is checked and the result is
			// false.
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				boolean enableLocalCache = CacheSettings.isAutoCacheEnabled();
				boolean enableOfflineDownloads = CacheSettings.isFetchQueuedEnabled();
				if (this.activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When the service plays another list, rows are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem nowPlaying = isCurrentPlaylist ?
							this.activity.audioService.getCurrentItem() :
							AudioItem.empty();
					int itemCount = this.activity.playlist.size();
					for (int index = 0; index < itemCount && !this.isCancelled(); ++index) {
						AudioItem item = this.activity.playlist.getItem(index);
						if (item != null) {
							String audioUri = item.url;
							boolean isNewPlaying = item.isSameTrack(nowPlaying);
							boolean doSave = false;
							if (this.activity.audioCacheService.isTracked(audioUri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(audioUri);
								// A record flagged as downloaded loses the flag when its file is
								// gone, its file name is empty, or local caching is switched off.
								if (cacheItem.downloaded) {
									boolean isCached = enableLocalCache && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
									if (!isCached) {
										this.activity.audioCacheService.setDownloaded(audioUri, false);
										doSave = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCached = enableLocalCache && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
									if (isCached) {
										this.activity.audioCacheService.setDownloaded(audioUri, true);
									} else {
										this.activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
									}
									doSave = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading when offline fetching is enabled,
								// if they are cacheable and not live. A record still marked
								// PLAYING or STREAMING for a track that is not the one playing is
								// set to STOPPED.
								if (enableOfflineDownloads && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.download(item.url);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isNewPlaying)) {
									this.activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
									doSave = true;
								}
							}
							// The track the service is playing on this list is marked STREAMING,
							// PLAYING or PAUSED, so the row states follow the player.
							if (isCurrentPlaylist && isNewPlaying) {
								if (this.activity.audioService.isPlaying()) {
									CacheItem.CacheState state = this.activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING :
											CacheItem.CacheState.PLAYING;
									this.activity.audioCacheService.setStatus(audioUri, state);
									doSave = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
									doSave = true;
								}
							}
							modified |= doSave;
						}
					}
				} else {
					int itemCount = this.activity.playlist.size();
					for (int index = 0; index < itemCount && !this.isCancelled(); ++index) {
						AudioItem item = this.activity.playlist.getItem(index);
						if (item != null) {
							String audioUri = item.url;
							boolean doSave = false;
							if (this.activity.audioCacheService.isTracked(audioUri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(audioUri);
								if (cacheItem.downloaded) {
									boolean isCached = enableLocalCache && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
									if (!isCached) {
										this.activity.audioCacheService.setDownloaded(audioUri, false);
										doSave = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCached = enableLocalCache && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
									if (isCached) {
										this.activity.audioCacheService.setDownloaded(audioUri, true);
									} else {
										this.activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
									}
									doSave = true;
								}
							}
							modified |= doSave;
						}
					}
				}
			}

			return new Boolean(modified);
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * A cancelled task skips the redraw; onStop cancels it.
		 */
		@Override
		protected void onPostExecute(Object result) {
			if (this.isCancelled()) {
				return;
			}
			if (((Boolean) result).booleanValue() && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Cancels any running metadata fetch and drops the item and the service reference before the
	 * base teardown.
	 */
	protected void onDestroy() {
		if (this.currentTask != null) {
			this.currentTask.cancel(true);
			this.currentTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Binding is skipped while a bind is already in flight or done; serviceBinding stays true
		// until onStop.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;

			Intent intent = new Intent(
					"com.mivorio.dev821064.app954568.audio.action.START",
					null,
					this,
					AudioService.class
			);
			intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound alongside, so the cache actions of the row menu reach it.
		if (!this.cacheBound) {
			this.cacheBound = this.bindService(new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class),
					this.cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when no receiver is held, so repeated
		// starts do not register twice. onStop unregisters them and clears the fields.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev821064.app954568.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.Audio516479.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev821064.app954568.Audio516479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev821064.app954568.Audio516479.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev821064.app954568.Audio516479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev821064.app954568.Audio516479.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Runs with whatever service reference is held now; onServiceConnected refreshes again
		// once bound.
		this.refreshPlayerUi();
	}

	protected void onStop() {
		super.onStop();
		// A manager-backed list is saved unless a save is already in progress.
		if (this.playlistExpandable) {
			if (!Audio516479_PlaylistManager.isSaving(this)) {
				this.savePlaylist();
			}
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// Unbinding also covers a bind that has not yet connected, since bindService was already
		// called.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// The blink stops with the time left visible, and the cached views are dropped so the next
		// start looks them up again.
		this.stopBlinking();
		this.titleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
	}

	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			// Play hands this screen's list to the service and starts its current row, or row 0
			// when there is no list.
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.resumePosition = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					Audio516479.getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (this.isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
				}
			} else if (viewId == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF,
								this.getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		} else {
			return;
		}
	}

	/**
	 * Builds the row menu with the row index as every entry's id and the action as its group,
	 * matching onContextItemSelected. The track info entry needs an item, and the ringtone entry
	 * also needs telephony. An invalid row gets no entries.
	 */
	@Override
	public void onPlaylistItemContextMenu(ContextMenu menu, int index) {
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && this.hasTelephony()) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (this.notificationSoundEnabled) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmSoundEnabled) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A tap starts the row at once through playTrack; negative rows are ignored.
	 */
	@Override
	public void onPlaylistItemClick(int track) {
		if (track < 0) {
			return;
		}
		this.playTrack(track);
		Audio516479.getEventName();
		getActivityTitleForAnalytics();
	}

	private ServiceConnection serviceConnection =
			new ServiceConnection() {
				public void onServiceConnected(ComponentName className,
											   IBinder service) {
					ServiceBinder binder = (ServiceBinder) service;
					audioService = (AudioService) binder.reference.get();
					serviceBound = true;
					refreshPlayerUi();
					// A player paused on this list resumes the blinking time display.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
					// If the service already holds a non-empty list that isSameAs this one, the
					// activity adopts the service's object, so both share one cursor. A service
					// with no list or an empty list receives this screen's list instead. A
					// different non-empty list is left alone.
					if (playlist != null && audioService != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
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
						// Pending auto-play runs here when the service connects after the playlist
						// was already built.
						if (autoPlayTrack >= 0) {
							playTrack(autoPlayTrack);
							autoPlayTrack = -1;
							autoPlayPending = false;
						} else if (autoPlayPending) {
							playTrack(0);
							autoPlayPending = false;
						}
					}
					// The indicators are redrawn from the stored modes.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
				}

				public void onServiceDisconnected(ComponentName className) {
					serviceBound = false;
				}
			};

	private ServiceConnection cacheConnection =
			new ServiceConnection() {
				public void onServiceConnected(ComponentName className,
											   IBinder service) {
					ServiceBinder binder = (ServiceBinder) service;
					audioCacheService = (AudioCacheService) binder.reference.get();
					cacheBound = true;
					// The shared cache file is selected before this screen's own cache file is
					// merged into it.
					audioCacheService.selectFile("audio_cache.dat");
					audioCacheService.mergeCache("Audio516479_cache.dat");
				}

				public void onServiceDisconnected(ComponentName className) {
					cacheBound = false;
					pendingInfoTask = null;
				}
			};

	/**
	 * Polls the service position once a second while it reports playing, and stops rescheduling
	 * itself as soon as it does not; refreshPlayerUi starts it again.
	 */
	private Runnable progressRunnable = new

			Runnable() {
				public void run() {
					if (audioService != null) {
						if (seekBar != null) {
							int progress = audioService.getPosition();
							if (progress != -1) {
								seekBar.setProgress(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							} else {
								seekBar.setProgress(progress);
								setCurrentTimeText("0:00");
							}
							if (audioService.isPlaying()) {
								seekBar.postDelayed(progressRunnable, 1000);
							}
						}
					}
				}
			};

	/**
	 * Leaves the time visible even if the blink stopped on its hidden phase. It does nothing until
	 * the time view has been looked up.
	 */
	private void stopBlinking() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current-time label between visible and invisible; it is started while
	 * playback is paused.
	 */
	private BlinkTimer blinkTimer =
			new BlinkTimer(
					new Runnable() {
						public void run() {
							if (currentTimeView != null) {
								currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
								blinkVisible = !blinkVisible;
							}
						}
					}
			);

	/**
	 * A swatch of -1 means none, so the controls background is kept. The foreground color always
	 * goes to applyToolbarColors, where -1 again means the color is taken from the theme.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarColors(foregroundColor);
	}

	// Hands a freshly loaded playlist to the service, keeping the position of the track that is playing.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's list isEqualTo the activity's current list, the new list goes to the
		// service unchanged. Otherwise the service keeps its own list unless the new one isSameAs
		// it. In that case the playing row is kept when the service's index still points at its
		// current item, and otherwise found in the new list by item and then by URL. Playback
		// state is copied whenever the service had a list.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.refreshState();
				if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int found = servicePlaylist.getCurrentIndex();
					if (found == -1 || !AudioItem.areSame(servicePlaylist.getItem(found), this.audioService.getCurrentItem())) {
						AudioItem pathItem = this.audioService.getCurrentItem();
						if (pathItem != null) {
							found = newPlaylist.indexOf(pathItem);
							if (found == -1) {
								found = newPlaylist.indexOfUrl(pathItem.url);
							}
						} else {
							found = -1;
						}
					}
					if (newPlaylist.isValidIndex(found)) {
						newPlaylist.setCurrentIndex(found);
					}
				}
				newPlaylist.playerState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.resumePosition = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are dropped unless the service is playing this screen's list, so events
			// from another list never change this view.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED".equals(action)) {
				String state_string = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.STATE");
				intent.getIntExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, or valueOf throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_string);
				switch (state) {
					// Preparing shows the pause button and a zeroed time before audio starts.
					case Preparing: {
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
					case Playing: {
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Paused keeps the position and blinks the time.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped track blanks the title unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
				}
				// The rows redraw after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// POSITION_CHANGED moves the seek bar to the extra position, 0 if absent.
			if ("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.mivorio.dev821064.app954568.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				return;
			}
			// An empty now-playing text shows no_track. A non-empty one is blanked while the
			// service is stopped and the title is not already no_track.
			if ("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// The condition matches ERROR alone; TRACK_CHANGED and any other action change nothing
			// here.
			if (!"com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev821064.app954568.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev821064.app954568.Audio516479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service was on the old list is decided before the list is replaced.
				// It is true when the service exists and has either no list or the same one.
				boolean isCurrentPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					isCurrentPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager's static slot carries the loaded list. The modes come from the
				// preferences, not from the file.
				Playlist managerPlaylist = Audio516479_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved back at once, and only a service that was on the
					// old list gets the new one directly.
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null
							&& isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev821064.app954568.Audio516479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev821064.app954568.Audio516479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					isCurrentPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Audio516479_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				hideRefreshProgress();
			} else if (!"com.mivorio.dev821064.app954568.Audio516479.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev821064.app954568.Audio516479.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR broadcasts reach here; PLAYLIST_SAVED is ignored. The status must
				// name a PlaylistStatus constant or valueOf throws. Only ERROR_EXPANDING ends the
				// refresh progress.
				String status_string = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS");
				if (status_string != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(status_string);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_SAVING: {
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Receives both the success and the error broadcast of SetRingtoneService, and neither
		 * changes the screen.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev821064.app954568.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
