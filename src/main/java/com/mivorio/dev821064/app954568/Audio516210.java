/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls, and drives a bound AudioService for playback and a bound AudioCacheService for cached
 * copies. The playlist comes either straight from string-array resources or through
 * Audio516210_PlaylistManager, which gets LOAD, EXPAND and SAVE intents and answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new Playlist pushed into the player.
 * AudioServiceReceiver keeps the seek bar, time text, title and buttons in step with player
 * broadcasts, but only while the player holds this activity's playlist. Repeat and shuffle choices
 * live in a private SharedPreferences file and are copied onto both the activity's and the
 * service's playlists. Row context menus lead to track info dialogs, a two-step permission flow
 * for setting ringtones, sharing and cache actions. Services are bound and receivers registered in
 * onStart, and all are released in onStop.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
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
 * The activity is its own click listener and is passed to PlaylistAdapter as both the item-click
 * and the context-menu listener (see refreshPlaylistView), so row taps arrive in
 * onPlaylistItemClick and long presses in onPlaylistItemContextMenu.
 */
public class Audio516210 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean firstRun = true;
	
	// Parent class helper
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
	
	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	
	// Cache connection
	private boolean cacheServiceBound;
	/**
	 * Set by cacheConnection once the cache service connects and null until then, so each cache
	 * action checks it and, where the code has one, falls back to sending an intent to
	 * AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	
	// Playlist manager receiver
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Pending permission request
	private int pendingPermissionRequest = -1;
	/**
	 * While a ringtone permission flow is running, pendingPermissionRequest holds the type (1
	 * ringtone, 2 notification, 3 alarm) and pendingPermissionArg the playlist row; -1 in both
	 * means no request. Every exit path of the flow resets both to -1.
	 */
	private int pendingPermissionArg = -1;

	// Player type
	private PlayerType playerType = PlayerType.STREAM;

	// Request permissions on Android 6+
	private void requestStoragePermissionForRingtone(int type, final int position)
	{
		// Store pending request
		pendingPermissionRequest = type;
		// Both are stored before the check because the rationale dialog,
		// onRequestPermissionsResult and onActivityResult finish the request later from these
		// fields, not from the parameters.
		pendingPermissionArg = position;

		// Check for the storage write permission
		final int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With the permission already granted the request completes at once in the else branch;
		// otherwise the type is used as the request code, so onRequestPermissionsResult sees 1, 2
		// or 3 and maps it back to the same RingtoneManager type.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// No permission, request it
			if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show rationale

				// Create dialog listener
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// One listener serves both buttons of showConfirmDialog, so which decides:
						// BUTTON_POSITIVE launches the system request and anything else drops the
						// pending request.
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is read from pendingPermissionRequest, which still
							// holds the type stored at the top of the method while the dialog is
							// open.
							android.support.v4.app.ActivityCompat.requestPermissions(Audio516210.this,
								new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionArg = -1;
							break;
						}
					}
				};
				
				// Show confirm dialog
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					listener,
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Dismissing the dialog with back or a touch outside reaches this
							// cancel listener instead of the click listener, so the pending
							// request is cleared here too.
							pendingPermissionRequest = -1;
							pendingPermissionArg = -1;
						}
					});
			}
			else
			{
				// No rationale, just request
				android.support.v4.app.ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else
		{
			// Permission is available, handle type
			switch (type)
			{
			// Types 1, 2 and 3 equal the type_ringtone, type_notification_sound and
			// type_alarm_ringtone group ids, which onContextItemSelected passes here unchanged.
			case 1:
				setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
				break;				
				
			default:
				break;
			}

			// Cleared after a direct grant so a later onActivityResult with request code 50 does
			// not repeat the request.
			pendingPermissionRequest = -1;
			pendingPermissionArg = -1;
		}
	}

	// Setting ringtone receiver
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * Registered with localBroadcastManager in onStart for the two SetRingtoneService actions it
	 * compares against, and unregistered in onStop.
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

	// Local broadcast manager for receivers
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	// Task to check what files in the playlist are in the cache
	final class CacheSyncTask extends AsyncTask
	{
		// Owning activity
		Audio516210 owner;

		// Background
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Records whether any cache state changed during the scan, so onPostExecute redraws
			// the list only when something differs.
			boolean update = false;

			// Check services and preferences
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				// Both settings are read once per run. With auto-cache off, exists is always
				// false, so archived entries lose their downloaded flag and finished downloads
				// fall back to NONE.
				boolean useCache = CacheSettings.isAutoCacheEnabled();
				boolean autoDownload = CacheSettings.isFetchQueuedEnabled();
				
				// With a player bound, the loop also reconciles play states against the player;
				// the else branch further down does only the file checks.
				if (owner.audioService != null)
				{
					// There is a player service
					boolean isActive = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// isActive is true when the player holds this same playlist; only then is the
					// player's current item used for the isPlayer comparison, otherwise each row
					// is compared with AudioItem.empty().
					AudioItem player = isActive ? owner.audioService.getCurrentItem() : AudioItem.empty();

					// Go through playlist
					int playlistSize = owner.playlist.size();
					// isCancelled is tested on every step so cancel(true) from onStop ends the
					// scan between items instead of after the whole list.
					for (int i = 0; i < playlistSize && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							
							// Check if the current track
							boolean isPlayer = item.isSameTrack(player);
							
							// Check if track is in the cache
							if (owner.audioCacheService.isTracked(uri))
							{
								// In the cache
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								// downloaded marks an archived copy; if its file is missing, or
								// caching is off, the flag is cleared and the row is redrawn.
								if (cacheItem.downloaded)
								{
									// Archived
									boolean exists = useCache && isCacheFileAvailable(owner, cacheItem.fileName);
									if (!exists)
									{
										// Archive no longer exists
										owner.audioCacheService.setDownloaded(uri, false);
										update = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished download that is not archived yet is promoted
									// when its file exists and reset to NONE when it does not;
									// either way update is set.
									boolean exists = useCache && isCacheFileAvailable(owner, cacheItem.fileName);
									if (exists)
									{
										// Archive the cached file
										owner.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										// Remove the item from the cache
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									update = true;
								}

								// Check if queued to download
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are fetched here only with auto download on and
								// only if cacheable and not a live stream. Otherwise a row left in
								// PLAYING or STREAMING that is not the player's current track of
								// this playlist is reset to STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										owner.audioCacheService.download(item.url);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isActive || !isPlayer))
								{
									// The item is not the current player, the state is not correct
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									update = true;
								}
							}

							// Check if current item
							if (isActive && isPlayer)
							{
								// If the player is playing or paused, ensure the cache
								// states match
								if (owner.audioService.isPlaying())
								{
									// Runs even for rows the cache does not track: the current
									// track's state is forced to STREAMING or PLAYING by
									// isStreaming, or to PAUSED, so its row shows the live player
									// state.
									if (owner.audioService.isStreaming())
									{
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									update = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									update = true;
								}
							}
						}
					}					
				}
				else
				{
					// Service isn't active
					// Go through playlist
					int playlistSize = owner.playlist.size();
					// Without a player only the downloaded-file checks run; play states such as
					// PLAYING or QUEUED are left as they are.
					for (int i = 0; i < playlistSize && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							
							// Check if track is in the cache
							if (owner.audioCacheService.isTracked(uri))
							{
								// In the cache
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									// Archived
									boolean exists = useCache && isCacheFileAvailable(owner, cacheItem.fileName);
									if (!exists)
									{
										// Archive no longer exists
										owner.audioCacheService.setDownloaded(uri, false);
										update = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = useCache && isCacheFileAvailable(owner, cacheItem.fileName);
									if (exists)
									{
										// Archive the cached file
										owner.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										// Remove the item from the cache
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									update = true;
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService service = owner.audioCacheService;
			}

			// Boxed so onPostExecute can cast the Object result back to Boolean.
			return new Boolean(update);
		}

		// Cancelled
		@Override
		protected final void onCancelled()
		{
			// No action
		}

		// Complete
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean update = (Boolean) result;
			// Skips the redraw after cancellation or when nothing changed; notifyDataSetChanged
			// makes every row rebind from the cache states set during the scan.
			if (!isCancelled() && update && owner.recyclerView != null)
			{
				// Refresh playlist
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}			
		}
	}

	// Cache sync task
	private CacheSyncTask cacheSyncTask;

	// Check that a cached file exists on disk
	private static boolean isCacheFileAvailable(Audio516210 audio, String path)
	{
		// A service and a non-empty name are needed before the disk is touched; the stored name is
		// turned into a full path by getCachePath. For example a null or empty fileName returns
		// false with no file check.
		return audio.audioCacheService != null && path != null && path.length() > 0
			&& new File(audio.audioCacheService.getCachePath(path)).exists();
	}

	// Cache receiver
	// Not currently used
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Replace the player's playlist, keeping its current track and state
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing until the player is bound and a new playlist exists.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.refreshState();
				// isEqualTo compares the player's list with the activity's playlist field, not
				// with newPlaylist; only when they differ is the current index carried over.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// Check for the same playlist
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						// A list that is not the same playlist (isSameAs false) is left alone: the
						// player keeps its own list and neither the index nor the state is copied.
						return;
					}

					// Use the index from the player
					int playlistIndex = servicePlaylist.getCurrentIndex();
					// The player list's index is kept only while it still points at the item being
					// played. Otherwise the playing item is looked up in the new list by item and
					// then by URL, so a track that moved from row 4 to row 6 is found at 6.
					if (playlistIndex == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem()))
					{
						// Get the current track
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							// Find the matching index
							playlistIndex = newPlaylist.indexOf(currentTrack);
							if (playlistIndex == -1)
							{
								// See if the URI still exists
								playlistIndex = newPlaylist.indexOfUrl(currentTrack.url);
							}
						}
						else
						{
							playlistIndex = -1;
						}
					}

					// Set the index
					if (newPlaylist.isValidIndex(playlistIndex))
					{
						// An index of -1 or out of range leaves the new list's own current index
						// as it was.
						newPlaylist.setCurrentIndex(playlistIndex);
					}
				}
				
				// Update the state
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// Set the player's playlist
			audioService.setPlaylist(newPlaylist);
			// resumePosition is zeroed each time the player's list is replaced here.
			audioService.resumePosition = 0;
		}
	}

	// Playlist Manager receiver
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// LOADED and EXPANDED both take the new list from
			// Audio516210_PlaylistManager.getCurrentPlaylist() rather than from the intent. LOADED
			// also saves it and refreshes the playback controls, while EXPANDED stops the refresh
			// spinner.
			if ("com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Determine if the player is playing this playlist
				boolean isPlayingThisPlaylist =
					audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));

				// The modes come from the preferences and overwrite whatever the loaded list
				// carried, so the user's last choice wins over the saved file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio516210_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					updateServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// Writes the list back through the manager with the preferred modes applied.
					savePlaylist();

					// isPlayingThisPlaylist was computed against the old list before the swap, and
					// it is also true when the bound player has no playlist; in that case the
					// player gets the fresh instance again.
					if (isPlayingThisPlaylist)
					{
						// Update service copy of playlist after refreshing the playlist
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					
					refreshPlaybackUi();
					
					// Blink the time while paused
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						// Resumes the blinking time text when the player is paused on this list.
						if (blinkTask != null)
						{
							blinkTask.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist
				expandPlaylist();
			}
			else if ("com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Determine if the player is playing this playlist
				boolean isPlayingThisPlaylist =
					audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));

				// Replace the activity's playlist with the new one
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio516210_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					updateServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (isPlayingThisPlaylist)
					{
						// Update service copy of playlist after refreshing the playlist
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				
				// Remove the animation
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{				
			}
			else if ("com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// ERROR carries a PlaylistStatus name as a string extra; only ERROR_EXPANDING
				// changes the UI, by stopping the spinner that expandPlaylist started.
				String statusString = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a name that matches no
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
						
					case ERROR_LOADING:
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
	
	// Blinking timer
	// Show/hide the time text on pause
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each run flips the time text between VISIBLE and INVISIBLE; BlinkTimer decides how
			// often it runs, and stopBlinking restores VISIBLE.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
				timeTextVisible = !timeTextVisible;
			}
		}
	});

	// Process Now Playing text into a readable string
	private String nowPlayingText(AudioItem item)
	{
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". If the
		// URI can be shared, " " and the URI are appended. With no title, the URI alone is used.
		// A non-empty result is then formatted with R.string.listening_to; an empty one is kept.
		String nowPlaying = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear)
				{
					// Inside the brackets the order is always artist, album, year, joined by ", "
					// and skipping missing parts; for example only album "B" and year "2001" gives
					// "Song (B, 2001)".
					String s = title;
					s += " (";
					
					if (hasArtist)
					{
						s += artist;
						if (hasAlbum)
						{
							s += ", " + album;
							if (hasYear)
							{
								s += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								s += ", " + year;
							}							
						}
					}
					else if (hasAlbum)
					{
						s += album;
						if (hasYear)
						{
							s += ", " + year;
						}
					}
					else
					{
						if (hasYear)
						{
							s += year;
						}
					}

					s += ")";
					title = s;
				}

				if (item.hasWebUrl())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					
					title += item.url;
				}
				
				nowPlaying = title;
			}
			else
			{
				String s = item.url;
				if (s != null && s.length() > 0)
				{
					nowPlaying = item.url;
				}
			}
		}
		
		String s = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
		return s;
	}
	
	/**
	 * Last text given to setTrackTitleText, kept across recreation. refreshPlaybackUi and the
	 * receivers compare it with R.string.no_track to decide whether the title may be overwritten.
	 */
	private String statusText;
	/**
	 * These views are looked up lazily by their setters. trackTitleView and seekBar are also set
	 * to null in onStop (and trackTitleView in playTrack), so the next use finds them again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	// Update loop to display progress
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reposts itself every 1000 ms only while the player reports playing, so after a pause
			// or stop the loop ends on its next run. refreshPlaybackUi starts it.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						// A position of -1 is passed to setProgress, which a SeekBar clamps to its
						// minimum, while the text shows 0:00.
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * statusText is stored even when the view cannot be found, so the saved state still carries
	 * the text.
	 */
	private void setTrackTitleText(String text)
	{
		// Save the status text
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}		
	}

	/**
	 * Same lazy lookup as setTrackTitleText: the view is found once and reused until the field is
	 * cleared.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}		
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}		
	}
	
	// Get the event name used in analytics so all activities don't have to be the same
	private static String getAnalyticsEventName()
	{
		// Produces "audio_event" from the lowercased activity type.
		String activityType = "Audio";
		String name = activityType.toLowerCase() + "_event";
		return name;
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		String activityType = "Audio";
		return activityType;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String title = getString(R.string.Audio516210_activity_title);
		return title;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	// Is this a detail activity
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from the string-array resource activity_000_classes.
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}
	
	// Recycler view for playlist
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	// View for track info
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog: saved in onSaveInstanceState, restored in onCreate
	 * and applied in onPrepareDialog through a posted scrollTo.
	 */
	int trackInfoScrollY;
	
	// Button handlers
	@Override
    public void onClick(View v)
    {
        // Buttons are matched by id. Prev and next go to the player only while it holds this
        // playlist; otherwise they move the activity's own current index and redraw the rows
        // without starting playback.
        if (v != null)
        {
        	int id = v.getId();        	
        	if (id == R.id.play)
        	{
        		if (audioService != null)
        		{
        			// The player gets the activity's list before the play intent, so TRACK_INDEX
        			// refers to this list; with no playlist the index sent is 0.
        			audioService.setPlaylist(playlist);
	        		audioService.resumePosition = 0;
        			
	        		// Play, pause and stop are sent as startService intents whose actions come
	        		// from the bound player, so they arrive through its onStartCommand rather than
	        		// as direct calls.
	        		Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        		service.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	        		service.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
	        		startService(service);

	        		getAnalyticsEventName();
	        		getActivityTitleForAnalytics();
				}
        	}
        	else if (id == R.id.pause)
        	{
        		if (audioService != null)
        		{
	        		Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	        		startService(service);
        		}
        	}
        	else if (id == R.id.stop)
        	{
        		if (audioService != null)
        		{
	        		Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	        		startService(service);
        		}
        	}
        	else if (id == R.id.prev)
        	{
				if (isPlayingThisPlaylist())
				{
					Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(service);
				}
				else
				{
					if (playlist != null)
	   				{
	   					playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
	   				}
	   				else
	   				{
	   					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	   				}
   				}
        	}
        	else if (id == R.id.next)
        	{
				if (isPlayingThisPlaylist())
				{
					Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(service);
				}
				else
				{
	   				if (playlist != null)
	   				{
	   					playlist.next(Playlist.AdvanceReason.MANUAL);
	   					RecyclerView.Adapter adapter = recyclerView.getAdapter();
	   					if (adapter != null)
	   					{
	   						adapter.notifyDataSetChanged();
	   					}
	   				}
	   				else
	   				{
	   					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	   				}
				}
        	}
        	else if (id == R.id.indicator_shuffle)
        	{
        		// Shuffle toggles between two modes; any mode other than SEQUENTIAL switches back
        		// to SEQUENTIAL.
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
        		if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        		{
           			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        		}
        		else
        		{
          			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        		}
        	}
        	else if (id == R.id.indicator_repeat)
        	{
        		// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change announced
        		// by a toast.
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
	
	private Toast toast = null;
	
	/**
	 * One Toast is reused, so quick mode changes replace the message instead of queuing several
	 * toasts; null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// Create toast
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			// Show toast
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * The same listener is set on both buttons; callers tell them apart by the which argument,
	 * BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener lister, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		dialogBuilder.setMessage(message)
			.setPositiveButton(android.R.string.ok, lister)
			.setNegativeButton(android.R.string.cancel, lister)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * True when the playlist is manager-backed and can be expanded again, so onCreateOptionsMenu
	 * keeps the refresh item.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Set when an expansion starts before the menu exists; onCreateOptionsMenu then starts the
	 * refresh animation.
	 */
	private boolean progressWhenReady;
	
	/**
	 * The refresh item's expanded action view serves as the progress indicator; with no menu yet
	 * the request is deferred through progressWhenReady.
	 */
	private void updateRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}
	
	/**
	 * Also clears progressWhenReady so a menu created later does not start the animation again.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		progressWhenReady = false;
	}
	
	// Private members
	private boolean configurationChanging;
	
	/**
	 * True when the track resources are handled through the playlist manager (load, expand, save)
	 * instead of being built directly in onCreate; kept across recreation.
	 */
	private boolean playlistExpandable;
	
    /**
     * Request to start track 0 once both the playlist and the player are ready; onCreate resets it
     * to false.
     */
    private boolean autoPlayPending;
    
	// Track info management
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist; 
    String trackInfoYear; 
    String trackInfoShoutcast; 
    String trackInfoDescription; 
    
	/**
	 * Starts at -1 and is set in onCreate from AppInfo.getAppNameResId; it is passed to
	 * AppInfo.getAppName when building share text.
	 */
	int accentColor = -1;
    
	// Audio item to get info for and the track info task
	AudioItem gettingTrackInfoItem;
    /**
     * Both belong to the running track info fetch. The progress dialog's cancel listener cancels
     * the task and closes the descriptor, and onDestroy cancels the task.
     */
    TrackInfoTask pendingTrackInfoTask;
    AssetFileDescriptor pendingTrackInfoFd;
    
    /**
     * URL of the last live stream whose info fetch returned nothing, checked by hasNewHtml;
     * volatile so a write from any thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    private int toolbarColor;
    private int iconColor = 0xdfffffff;
    private int activeIconColor = 0xdfffffff;

	// Service
	private boolean serviceBound = false;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when onServiceConnected
	 * arrives. onStart binds only if neither is set, and onStop unbinds if either is.
	 */
	private boolean serviceBinding = false;

    // Preferences
	private boolean ringtoneEnabled = true;
	/**
	 * These flags decide which context menu entries appear and whether their actions run in
	 * onContextItemSelected.
	 */
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = false;
	
	/**
	 * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
	 */
	private boolean shareMenuVisible = false;

	// Time text visibility
	private boolean timeTextVisible = false;

	// Cached refresh handler
	private final Handler handler = new Handler();

	// Display rotation
	private int displayRotation = -1;
	
	// Tracks
	private Playlist playlist;
	
	// Controllers
	private int autoPlayTrack = -1;
	
	private CacheSession cacheSession;

	/**
	 * Set from the binder in playerConnection and set to null in onDestroy; most methods check it
	 * for null because binding completes asynchronously.
	 */
	private AudioService audioService;

	// Show the track info dialog
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		// Clearing these first marks the fetch as finished, so a later cancel of the progress
		// dialog finds no task and does nothing.
		pendingTrackInfoTask = null;
		gettingTrackInfoItem = null;
		
		if (handler != null)
		{
			// Posted to the handler, which was created with the activity, so the dialog work runs
			// on that thread even when the callback does not.
			handler.post(
				new Runnable() 
				{
					@Override
					public void run()
					{
						// The progress dialog is removed, not just dismissed, so onCreateDialog
						// builds a new one with a fresh cancel listener next time.
						removeDialog(DIALOG_GET_TRACK_INFO);
						
						// Get values
						String newTitle = "";
						String newAlbum = "";
						String newArtist = "";
						String newYear = "";
						String newShoutcast = "";
						String newDescription = item.description;
						
						// Stream data is used only for a non-null info that is not the
						// TrackInfo2.empty() instance, compared by reference; otherwise the item
						// title alone is shown.
						if (trackInfo != null && trackInfo != TrackInfo2.empty())
						{
							String NL = System.getProperty("line.separator");
							String extra = trackInfo.getSongTitle();

							if (extra.length() > 0)
							{
								// The live song title goes under the item title after a blank
								// line; for example title "Radio" and song "X" give "Radio", an
								// empty line, then "X".
								newTitle = item.title + NL + NL + extra;
							}
							else
							{
								newTitle = item.title;
							}

							// online is treated as a flag: any non-zero value picks the online
							// status string.
							String metadataStatus = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);   
							String metadataCurrentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
							String metadataPeakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
							String metadataMaxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
							String metadataBitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
													
							// Five status lines joined by the platform line separator make up the
							// stream section of the dialog.
							newShoutcast = metadataStatus + NL
								+ metadataCurrentListeners + NL
								+ metadataPeakListeners + NL
								+ metadataMaxListeners + NL
								+ metadataBitrate;
						}
						else
						{
							// not valid or has no data
							newTitle = item.title;
						}

						// Set fields
						trackInfoTitle = newTitle;
						// Artist, album and year are always empty on this path, so onPrepareDialog
						// hides those sections.
						trackInfoShoutcast = newShoutcast;
						trackInfoArtist = newArtist;
						trackInfoAlbum = newAlbum;
						trackInfoYear = newYear;
						trackInfoDescription = newDescription;
						trackInfoScrollY = 0;
						showingTrackInfo = true;

						// Show dialog
						showDialog(DIALOG_TRACK_INFO);
						hasNewHtml(item.url);
					}
				});
		}		
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Get service binder
			ServiceBinder binder = (ServiceBinder)service;
			// The service object comes from the binder's reference field; the code after this
			// checks audioService for null before using it.
			audioService = (AudioService)binder.reference.get();			
			serviceBound = true;
			
			// The controls are refreshed right away because AudioServiceReceiver ignores
			// broadcasts while audioService is still null.
			refreshPlaybackUi();
			
			// Blink the time while paused
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTask != null)
				{
					blinkTask.start();
				}
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty player takes the activity's list with continue playback off. A player
				// already holding the same playlist keeps its instance, which the activity and the
				// adapter then share, so all three see one current index.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// No items in the playlist
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
        			audioService.setContinuePlayback(false);
				}
				else
				{
					// There's something in the playlist
					// Update the existing list instead of replacing it
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
	        			audioService.setContinuePlayback(false);
						// The cast relies on refreshPlaylistView having installed a
						// PlaylistAdapter.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// An AutoPlayTrack index from the launch intent wins over autoPlayPending; both
				// are consumed so a reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Update UI
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.reference.get();
			cacheServiceBound = true;
			// The cache file "audio_cache.dat" is selected before "Audio516210_cache.dat" is
			// merged, in that order.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio516210_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// cacheSession is dropped along with the flag, so onStart binds again on the next
			// start.
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	/**
	 * False when no player is bound or no playlist exists; isSameAs decides identity, so a player
	 * holding another list makes this false and player broadcasts are ignored.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean isPlayingThisPlaylist = audioService != null && playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
		return isPlayingThisPlaylist;
	}

	private SharedPreferences getPreferences7()
	{
		// A named preferences file that any activity opening the same name shares, unlike
		// getPreferences(MODE_PRIVATE), which is per activity class and holds the list position.
		return getSharedPreferences("com.mivorio.dev821064.app954568.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences p = getPreferences7();
		Playlist.RepeatMode mode = null;
		if (p != null)
		{
			// A missing key reads as OFF through the default; valueOf throws
			// IllegalArgumentException for a stored name that matches no constant.
			String name = p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}
		
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;		
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences p = getPreferences7();
		Playlist.ShuffleMode mode = null;
		if (p != null)
		{
			// A missing key reads as SEQUENTIAL through the default.
			String name = p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;		
	}
	
	// Remember the user's position on the list.
	// This uses the first completely visible item instead of the top item,
	// so there may be some variance as to the first item on the list because
	// it may have been scrolled slightly.
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// Falls back to row 0 when findFirstCompletelyVisibleItemPosition returns -1, for
			// example with an empty list.
			int top = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (top == -1)
			{
				top = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", top);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}		
	}

	// Show the playlist and restore the previous list position
	private void refreshPlaylistView()
	{
		// Without a RecyclerView nothing is bound. The first call creates a PlaylistAdapter with
		// this activity as both listeners, later calls swap the playlist into the existing
		// adapter, and then the saved listIndex is scrolled to.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio516210));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		// Start any pending auto play
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so a stopped player always starts the track, while a
				// paused one starts it only when it holds a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				// autoPlayTrack is consumed even when playback was not started, so the launch
				// request is tried only once.
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					return;
				}

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Save the first visible list item on the current playlist
		savePlaylistState();
		
		// Cleared here; onRetainCustomNonConfigurationInstance sets it to true later when the
		// activity is recreated for a configuration change.
		configurationChanging = false;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-backed playlists are checked on restart: EXPANDED status expands again from
		// resources, and SAVED reloads the file with a maximum age of 86,400,000 ms, which is 24
		// hours.
		if (playlistExpandable)
		{
			AdManager.refresh();
			
			PlaylistStatus status = Audio516210_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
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
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Save state
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The item whose info was being fetched is saved so onCreate can see a fetch was running
		// and reload the playlist with a maximum age of 0.
		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read from the live dialog only while it is shown; otherwise no value is
		// written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist); 
		outState.putString("TrackInfoYear", trackInfoYear); 
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast); 
		outState.putString("TrackInfoDescription", trackInfoDescription); 
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	// Create options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set up share button
		if (shareMenuVisible)
		{
			// Get share item
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				// Set the correct action and icon
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Remove the item
			menu.removeItem(R.id.share);
		}

		// Save the refresh item
		if (needRefreshAction)
		{
			// The refresh item is kept only when the playlist can be refreshed, and a spinner
			// requested before the menu existed is started now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				updateRefreshItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
    }
	
	// Prepare the options menu (check off the appropriate choices for repeat and shuffle modes)
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Get shuffle menu item
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// SHUFFLE and any other non-SEQUENTIAL mode check shuffle_mode_on.
				int shuffleRes = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(shuffleRes);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// Get repeat menu item
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Despite its name this local holds the repeat item id; it starts at
				// repeat_mode_off so an unmatched mode still checks an item.
				int shuffleRes = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case OFF:
					shuffleRes = R.id.repeat_mode_off;
					break;
					
				case ONE_TRACK:
					shuffleRes = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					shuffleRes = R.id.repeat_mode_all;
					break;
				}
				
				MenuItem item = repeatMenu.findItem(shuffleRes);
				if (item != null)
				{
					item.setChecked(true);
				}
			}			
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	// Options menu handler
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Flag for items handled here
		boolean handled = false;

		// Determine which menu item is selected
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			{
				// Toast without track title or currently playing track
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
			}
			break;
			
		// Saving the scroll row first lets refreshPlaylistView return to it when the EXPANDED
		// broadcast arrives.
		case R.id.refresh:
			{
				// Save the list state
				savePlaylistState();

				// Refresh the playlist
				expandPlaylist();
				
	    		getAnalyticsEventName();
	    		getActivityTitleForAnalytics();
				
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
	   		// Repeat items need a playlist; with none, handled stays false and the base class gets
	   		// the item.
	   		if (playlist != null)
	   		{
	   			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	   			handled = true;
	   		}
			break;
			
		case R.id.repeat_mode_off:
	   		if (playlist != null)
	   		{
	   			setRepeatMode(Playlist.RepeatMode.OFF, null);
	   			handled = true;
	   		}
			break;
			
		case R.id.repeat_mode_single:
	   		if (playlist != null)
	   		{
	   			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	   			handled = true;
	   		}
			break;
			
		case R.id.share:
			{
				String still = "";
				// Share text prefers the prepared player's now-playing text, skipping the no_track
				// text, followed by the stream URL. Without a prepared player it uses the
				// playlist's current item through nowPlayingText, and as a last resort the app
				// name.
				if (audioService != null && audioService.isPrepared())
				{
					// Get the still text		
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						still = getString(R.string.listening_to, title);
					}
					
					// Get the stream URL
					AudioItem player = audioService.getCurrentItem();
					if (player != null && player.hasWebUrl())
					{
						if (still.length() > 0)
						{
							still += " ";
						}

						still += player.url;
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{						
						still = nowPlayingText(playlist.getCurrentItem());
					}
				}
				
				// Use the app name if there's no music playing
				if (still.length() == 0)
				{
					still += getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, still);
				startActivity(shareIntent);

				handled = true;
			}
			break;
		
		case R.id.shuffle_mode_off:
			// Unlike the repeat items, shuffle items are handled even with no playlist, since
			// setShuffleMode checks for null itself.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = true;
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = true;
			break;
			
		case R.id.stop:
			if (audioService != null)
			{
				Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        		startService(service);
			}
			handled = true;
			break;
				
		default:
			break;
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		// Codes 1 to 3 are the ringtone types passed to requestPermissions; the stored row is used
		// because the callback carries only the code.
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtoneOrSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtoneOrSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtoneOrSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
			}
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// Cleared for every code, including denials and codes passed to the base class.
		pendingPermissionRequest = -1;
		pendingPermissionArg = -1;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
	{
		// Check the background color
		if (backgroundColor != -1)
		{
			// Set the background color
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// Use the toolbar's title color for the text and icons
		applyThemeColors(titleColor);		
	}

	// Color the music controls
	private void applyThemeColors(int color)
	{
		// -1 means no title colour was given: the icon colour becomes the contrast colour of the
		// toolbar theme, or keeps its previous value if the theme attribute does not resolve.
		if (color == -1)
		{
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				color = ThemeUtils.contrastColor(ThemeUtils.getThemeColor(this, theme));
				iconColor = color;
			}
		}
		else
		{
			iconColor = color;
		}

		// activeIconColor blends the toolbar theme colour with iconColor. updateRepeatIcon and
		// updateShuffleIcon give the off states this colour and the on states iconColor.
		activeIconColor = iconColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			activeIconColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, toolbarTheme), iconColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(iconColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(iconColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(iconColor);
		}
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	// Be sure any pending tasks are stopped
	@Override
	protected void onDestroy()
	{
		// Check for an existing task
		if (pendingTrackInfoTask != null)
		{
			// Cancel the task
			pendingTrackInfoTask.cancel(true);
			// cancel(true) may interrupt the task's thread, and clearing the reference keeps the
			// dialog's cancel listener from cancelling it again.
			pendingTrackInfoTask = null;
		}
		
		gettingTrackInfoItem = null;
		
		// audioService is dropped here, not in onServiceDisconnected.
		audioService = null;
		
		super.onDestroy();
	}
	
	private boolean hasNewHtml(String url)
	{
		boolean success;
		// If the URL failed before, ignore it
		success = url != null && !url.equals(lastBadHtml);
		return success;
	}

    // Dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Both ids go to showDialog and removeDialog; onCreateDialog builds each dialog once and
	 * onPrepareDialog fills it on every show.
	 */
	private static final int DIALOG_GET_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in trackInfoView because onPrepareDialog and
			// onSaveInstanceState read its children later.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Cleared on OK and on cancel so onSaveInstanceState records the dialog as
						// closed.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();

		case DIALOG_GET_TRACK_INFO:
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Acts only while a fetch is pending: the task is cancelled, an open asset
						// descriptor closed and the dialog removed so a fresh one is built next
						// time.
						if (pendingTrackInfoTask != null)
						{
							// Cancel the task
							pendingTrackInfoTask.cancel(true);
							if (pendingTrackInfoFd != null)
							{
								try
								{
									pendingTrackInfoFd.close();
								}
								catch (IOException e)
								{
									// already closed
								}
								pendingTrackInfoFd = null;
							}
							pendingTrackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				return progress;
			}

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			{
				// Each optional section (artist, album, year, stream, description) shows its
				// heading, divider and text only when its value is non-empty and hides all three
				// otherwise; the title falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (valueView != null)
						{
							valueView.setText(trackInfoArtist);
							valueView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						
						if (valueView != null)
						{
							valueView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (valueView != null)
						{
							valueView.setText(trackInfoAlbum);
							valueView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						
						if (valueView != null)
						{
							valueView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (valueView != null)
						{
							valueView.setText(trackInfoYear);
							valueView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						
						if (valueView != null)
						{
							valueView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (valueView != null)
						{
							valueView.setText(trackInfoShoutcast);
							valueView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						
						if (valueView != null)
						{
							valueView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (valueView != null)
						{
							valueView.setText(trackInfoDescription);
							valueView.setVisibility(View.VISIBLE);

							// Set scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the dialog lays out the new
							// text; scrolling before layout would be limited by the old content
							// height.
							if (scrollView != null)
							{
								scrollView.post(new Runnable() {     
									@Override
								    public void run() {  
								    	scrollView.scrollTo(0, trackInfoScrollY); 
								    }    
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						
						if (valueView != null)
						{
							valueView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

		case DIALOG_GET_TRACK_INFO:
			{
				// Preparing this dialog starts the fetch, so each
				// showDialog(DIALOG_GET_TRACK_INFO) begins a new fetch for gettingTrackInfoItem.
				final AudioItem trackItem = gettingTrackInfoItem;
				if (trackItem != null)
				{
					// Live streams fetch stream status with TrackInfoFetchTask; a URL that failed
					// last time is not fetched again and empty info is shown instead.
					if (trackItem.type.isLiveStream())
					{
						// Query the live stream unless its URL failed before
						if (hasNewHtml(trackItem.url))
						{
							gettingTrackInfoItem = trackItem;
							TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfoReady(TrackInfo2 info)
								{
									if (info == null)
									{
										// A null result remembers the URL so hasNewHtml rejects it
										// next time.
										lastBadHtml = trackItem.url;
									}

									showTrackInfo(trackItem, info);
								}

								// A failed fetch reports no info.
								@Override
								public void onTrackInfoFailed()
								{
									// A failure takes the same path as a null result.
									onTrackInfoReady(null);
								}
							};

							TrackInfoFetchTask liveTask = new TrackInfoFetchTask(callback);
							pendingTrackInfoTask = liveTask;
							liveTask.execute(new String[] { trackItem.url });
						}
						else
						{
							showTrackInfo(trackItem, TrackInfo2.empty());
						}
						break;
					}

					gettingTrackInfoItem = trackItem;

					// Create track info UI callback
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfoReady(final TrackInfo2 tags)
						{
							// The file's tags as an item; untagged files fall back to the playlist item.
							final AudioItem info = tags.getSongTitle().length() > 0 ? new AudioItem(trackItem.url, tags.title, trackItem.description, tags.artist, tags.album, tags.year, trackItem.type) : null;
							// Task is complete
							pendingTrackInfoTask = null;
							gettingTrackInfoItem = null;

							// The pending fields were cleared before posting, so a cancel arriving
							// after completion finds no task.
							if (handler != null)
							{
								handler.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GET_TRACK_INFO);

											AudioItem source = info != null ? info : trackItem;
											trackInfoTitle = source.title;
											trackInfoArtist = source.artist;
											trackInfoAlbum = source.album;
											trackInfoYear = source.year;
											// File tags carry no stream status, so the stream
											// section is left empty.
											trackInfoShoutcast = "";
											trackInfoDescription = trackItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;

											showDialog(DIALOG_TRACK_INFO);
										}
									});
							}
						}

						// A failed read shows the item's own data.
						@Override
						public void onTrackInfoFailed()
						{
							onTrackInfoReady(TrackInfo2.empty());
						}
					};

					// Check if this is an asset file or remote URI
					if (trackItem.isAsset())
					{
						// Start the task
						AssetInfoTask infoTask = new AssetInfoTask(callback);
						pendingTrackInfoTask = infoTask;

						try
						{
							String uri = trackItem.url;
							String folder = playlist != null ? playlist.audioFolder : null;
							// An asset path gets the playlist's audioFolder in front when it is
							// set; folder "a" and url "b.mp3" open "a/b.mp3", and an empty folder
							// uses the url as it is.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							
							// The descriptor is kept in pendingTrackInfoFd so a cancel from the
							// progress dialog can close it.
							pendingTrackInfoFd = getAssets().openFd(path);
							infoTask.execute(new AssetFileDescriptor[] { pendingTrackInfoFd } );
						}
						catch (IOException e)
						{
							// A failed openFd clears the pending state, then posts a toast naming
							// the track and the removal of the progress dialog.
							e.printStackTrace();
							pendingTrackInfoTask = null;
							gettingTrackInfoItem = null;
							
							if (handler != null)
							{
								handler.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											String message = getString(R.string.metadata_unable_to_load_asset_metadata, trackItem.title);
											Toast.makeText(Audio516210.this, message, Toast.LENGTH_LONG).show();
											removeDialog(DIALOG_GET_TRACK_INFO);
										}
									});
							}
						}
					}
					else
					{
						// Start the task
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						pendingTrackInfoTask = streamTask;
						streamTask.execute(new String[] { trackItem.url } );
					}
				}
				else
				{
					// With no item to look up, the progress dialog is closed.
					if (handler != null)
					{
						handler.post(
							new Runnable()
							{
								@Override
								public void run()
								{
									// Close dialog
									removeDialog(DIALOG_GET_TRACK_INFO);
								}
							});
					}
				}
			}
			break;
		}															
	}

	// Check for ringtone writing permissions
	private boolean canWriteSettings()
	{
		boolean canSet = true;
		// Settings.System.canWrite exists only from API 23, so earlier versions report true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canSet = android.provider.Settings.System.canWrite(this);
		}
		
		return canSet;
	}

	private boolean isPhoneAvailable()
	{
		boolean isPhoneAvailable;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports that there
		// is no phone.
		isPhoneAvailable = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return isPhoneAvailable;
	}
	
	private void requestWriteSettingsPermission(final int type, int position)
	{
		// Store pending request
		pendingPermissionRequest = type;
		pendingPermissionArg = position;

		// Create dialog listener
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// Opens the system write-settings screen for this package; request code 50
					// brings the return to onActivityResult, which goes on to the storage
					// permission step.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + "com.mivorio.dev821064.app954568"));
					startActivityForResult(intent, 50);
					break;
					
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionArg = -1;
					break;
				}
			}
		};
		
		// Show confirm dialog
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			listener,
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingPermissionArg = -1;
				}
			});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The permission is checked again with canWriteSettings instead of relying on resultCode.
		if (requestCode == 50)
		{
			// Returned from the MANAGE_WRITE_SETTINGS request
			boolean canSet = canWriteSettings();
			if (canSet)
			{
				// The stored type and row go on to requestStoragePermissionForRingtone, which may
				// show a second permission request.
				if (pendingPermissionRequest != -1 && pendingPermissionArg != -1)
				{
					requestStoragePermissionForRingtone(pendingPermissionRequest, pendingPermissionArg);
				}
			}
			else
			{
				// Clear the pending request
				pendingPermissionRequest = -1;
				pendingPermissionArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void loadPlaylist(long maxAge)
	{
		// Asks Audio516210_PlaylistManager to load the JSON playlist with the given maximum age in
		// milliseconds; PlaylistManagerReceiver handles the broadcast it answers with.
		Intent intent = new Intent(
			"com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.action.LOAD",
			null,
			this,
			Audio516210_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516210_playlist.json");
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);		
	}
	
	// Expand the playlist
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
			"com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio516210_PlaylistManager.class);
		
		// Prefix and extras
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same settings as the resource branch of onCreate, so both paths build playlists with the
		// same prefix, source, modes and owner.
		expander.prefix = "Audio516210/playlist_954568_821064_516210";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// Set playlist for the manager instead of transferring through an intent
		Audio516210_PlaylistManager.setCurrentPlaylist(expander.build());

		// Expand the files/tracks into titles and source files
		expandIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516210_track_files);
		// The four track arrays go as resource ids, the same arrays onCreate reads with
		// fromResources.
		expandIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516210_track_titles);
		expandIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516210_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516210_track_types);

		expandIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516210_playlist.json");
		// With SAVE_AFTER_EXPANDING the expanded list is written to the same file that
		// loadPlaylist reads.
		expandIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Start refresh animation
		updateRefreshItem();
	}
	
	// Set up save intent		
	private void savePlaylist()
	{
		// The current playlist is handed to the manager statically before the SAVE intent is
		// started, so it is in place when the intent is handled.
		Intent intent = new Intent(
			"com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.action.SAVE",
			null,
			this,
			Audio516210_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516210_playlist.json");

		// Set playlist for the manager
		Audio516210_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	private void refreshPlaybackUi()
	{
		// Looked up on every call, so this also works after onStop cleared the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
        {
			// The controls are live only while the player holds this playlist; otherwise
			// everything resets to 0:00 and no_track.
			if (audioService != null && isPlayingThisPlaylist())
			{
				// Enable the view
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					
					// Only update if the activity is not displaying something else
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						// The title is replaced only when no view is cached yet, no text was set,
						// or it shows no_track, so text such as an error message from the ERROR
						// broadcast stays.
						setTrackTitleText(audioService.getNowPlayingText());
					}
					
					int pos = audioService.getPosition();
					String p = null;
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						p = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						p = "0:00";
					}
					setCurrentTimeText(p);
					
					// Do total time
					int total = audioService.getDuration();
					// A duration of -1 displays as 0:00.
					setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

					if (audioService.isPlaying())
					{
						// Starts the one-second progress loop, posted through the seek bar's own
						// handler.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is set on each refresh and replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							// Seeking reaches the player only while this playlist is playing, but
							// the time label follows the thumb either way.
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));								
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekbar)
					{
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekbar)
					{
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Disable the view
				seekBar.setEnabled(false);
				
				// Set to defaults
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				
				// Update UI
				setTrackTitleText(getString(R.string.no_track));
		        
		        // Refresh the list if there's an adapter
	            stopBlinking();
	            // recyclerView is used without a check here; onCreate sets it before onStart first
	            // calls this method.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null)
	            {
	            	adapter.notifyDataSetChanged();
				}
			}
        }		
	}

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
		ImageView b = (ImageView) findViewById(R.id.indicator_repeat);
		if (b != null)
		{
			int tintColor;
			switch (mode)
			{
			// OFF uses activeIconColor and both repeat modes use iconColor; ONE_TRACK also swaps
			// in the repeat-one drawable.
			case OFF:
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tintColor = activeIconColor;
				break;

			case ONE_TRACK:
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tintColor = iconColor;
				break;

			case ALL_TRACKS:
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				b.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				tintColor = iconColor;
				break;

			default:
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tintColor = activeIconColor;
				break;
			}

			b.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastString)
    {
   		// Set repeat mode
   		if (audioService != null)
   		{
   			audioService.setRepeatMode(mode);
   		}
   		
   		// Set playlist
   		if (playlist != null)
   		{
   			playlist.repeatMode = mode;
 		}
    	
   		// Update the icon
   		updateRepeatIcon(mode);
   		
		// Save
   		SharedPreferences p = getPreferences7();
   		if (p != null)
   		{
   			SharedPreferences.Editor e = p.edit();
   			if (e != null)
   			{
   				e.putString("REPEAT_MODE", mode.name());
   				e.commit();
   			}
   		}

   		// Notify user
   		if (toastString != null && toastString.length() > 0)
   		{
   			showToast(toastString);
   		}    	
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
    	ImageButton b = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (b != null)
    	{
			int tintColor;
			switch (mode)
			{
			case SEQUENTIAL:
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				tintColor = activeIconColor;
				break;

			// SHUFFLE keeps whatever drawable is already set and changes only the tint.
			case SHUFFLE:
				tintColor = iconColor;
				break;

			default:
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				tintColor = activeIconColor;
				break;
			}

			b.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString)
    {
    	Playlist mediaPlaylist = playlist;
    	if (mediaPlaylist != null)
    	{
    		mediaPlaylist.shuffleMode = shuffleMode;
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
    		{
    			// The activity's list is shuffled first; the player's list is then shuffled only
    			// when sharesOrderWith reports it does not share that order.
    			mediaPlaylist.shuffle();
    		}
    	}

    	Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    	if (servicePlaylist != null)
    	{
    		servicePlaylist.shuffleMode = shuffleMode;
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
    		{
    			boolean alreadyShuffled = mediaPlaylist != null && servicePlaylist.sharesOrderWith(mediaPlaylist);
    			if (!alreadyShuffled)
    			{
    				servicePlaylist.shuffle();
    			}
    		}
    	}
    	
   		// Update the icon
    	updateShuffleIcon(shuffleMode);

		// Save shuffle mode
   		SharedPreferences p = getPreferences7();
   		if (p != null)
   		{
   			SharedPreferences.Editor e = p.edit();
   			if (e != null)
   			{
   				// Stored under PLAYLIST_MODE, the key getShuffleMode reads.
   				e.putString("PLAYLIST_MODE", shuffleMode.name());
   				e.commit();
   			}
   		}

   		// Notify user
   		if (toastString != null && toastString.length() > 0)
   		{
   			showToast(toastString);
   		}    	
    }

    private void updatePlayPauseButtons(boolean playing)
    {
    	// playing alone is not enough: pause shows only when the player also holds this playlist,
    	// and the two buttons are always in opposite states.
    	boolean playMode = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playMode)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playMode)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
    }

    private void setAsRingtoneOrSound(final int position, final int type)
	{
   		String state = Environment.getExternalStorageState();
   		// Checks run in order: external storage mounted, a playlist, a valid row, not a live
   		// stream, and a phone when the type is TYPE_RINGTONE; each failure shows its own toast.
   		if (Environment.MEDIA_MOUNTED.equals(state))
   		{
   			if (playlist != null)
   			{
   				// Get playlist item
   				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
   				if (item != null)
   		    	{
   					if (item.type.isLiveStream())
   					{
   		   				// Live streams can't be set as a sound
						Toast.makeText(Audio516210.this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();   							
   					}
   					else
   					{
   						// Disallow setting phone ringtone on a device without a phone
	   					boolean phoneAvailable = isPhoneAvailable();
   						if (!phoneAvailable && type == RingtoneManager.TYPE_RINGTONE)
   						{
   							Toast.makeText(Audio516210.this,
   								R.string.unable_to_set_ringtone_on_wifi,
   								Toast.LENGTH_LONG).show();   							
   						}
   						else
   						{
   							// Everything ok; set the ringtone
							Intent intent = new Intent(Audio516210.this, SetRingtoneService.class);
							// SetRingtoneService does the work; the item, its audio folder and the
							// RingtoneManager type go as extras.
							intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
   						}
	   				}
   				}
   				else
   				{
   					Toast.makeText(Audio516210.this,
   	   					getString(R.string.error_could_not_get_selected_item),
   	   					Toast.LENGTH_LONG).show();							
   				}
   			}
   			else
   			{
				Toast.makeText(Audio516210.this,
					getString(R.string.error_no_playlist),
					Toast.LENGTH_LONG).show();							
   			}
   		}
   		else
   		{
   			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(Audio516210.this,
				msg,
				Toast.LENGTH_LONG).show();							
   		}
	}

	private String getRingtoneTypeName(int type)
	{
		int ringtoneTypeRes = 0;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeRes = R.string.ringtone;
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeRes = R.string.notification_sound;
			break;
			
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeRes = R.string.alarm_sound;
			break;

		default:
			// Only the three RingtoneManager types used here are accepted; any other, such as
			// TYPE_ALL, throws.
			throw(new IllegalArgumentException("Invalid type: " + type));
		}
		
		String ringtoneType = getString(ringtoneTypeRes);
		return ringtoneType;
	}

	// Pass on to handler
	@Override
	public void onPlaylistItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
		{
			return;
		}
		
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	// Start playing the playlist
	private void playTrack(final int index)
	{
		// Validate index
		if (playlist != null)
		{
			// The index is set on the playlist before the adapter row is read; with a null row or
			// no bound player nothing is started.
			playlist.setCurrentIndex(index);
		}

		// Get the row
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			// Always update the player's playlist reference, otherwise
			// on service startup the old playlist will get started
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setContinuePlayback(false);
			
			// Start the player
			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		service.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", index);
    		startService(service);

			// Invalidate the current title view
			trackTitleView = null;
			
			// Bind the player if it hasn't been bound yet
			if (!serviceBound)
			{
				// Schedule binding to the player
				serviceBinding = true;
        		// The play intent is reused for binding; playerConnection then refreshes the
        		// controls, so refreshPlaybackUi is called directly only when already bound.
        		bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// Update the UI
				refreshPlaybackUi();
			}
		}
	}
	
	// Create context menu
	@Override
	public void onPlaylistItemContextMenu(ContextMenu menu, int position)
	{
		AudioItem item = null;
		if (playlist != null && playlist.isValidIndex(position))
		{
			item = playlist.getItem(position);
			if (item != null)
			{
				// Set context menu title
				menu.setHeaderTitle(item.title);
				// The row position becomes the menu item id and the action the group id, which
				// onContextItemSelected reads back.
				menu.add(type_item_info, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Can't set ringtone on a device with no phone
			if (ringtoneEnabled && isPhoneAvailable())
			{
				// The ringtone entry needs both the flag and a phone, the same phone check
				// setAsRingtoneOrSound makes.
				menu.add(type_ringtone, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled)
			{
				menu.add(type_notification_sound, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmSoundEnabled)
			{
				menu.add(type_alarm_ringtone, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			// Check share setting
			if (shareEnabled)
			{
				menu.add(type_share, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// Menu item selection option
	private static final int type_item_info = 6;
	/**
	 * Group ids of the context menu items; 1 to 3 are also the types of the ringtone permission
	 * flow.
	 */
	private static final int type_ringtone = 1;
	private static final int type_notification_sound = 2;
	private static final int type_alarm_ringtone = 3;
	private static final int type_share = 4;
	private static final int type_caching_queue_item = 11;
	private static final int type_download_only = 12;
	private static final int type_caching_cancel_queue_item = 13;
	private static final int type_play_track = 14;
	private static final int type_play_selected_track = 15;
	private static final int type_pause_track = 16;
	private static final int type_stop_track = 17;
	private static final int type_reset_track = 18;
	private static final int type_caching_delete_item = 19;

	// Handle context menu events
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Check for valid ID
	    int id = item.getItemId();
	    // The item id is the row position set in onPlaylistItemContextMenu; -1 goes straight to
	    // the base class.
	    if (id != -1)
	    {
			// Get the context menu selected item ID
			int index = id;
			switch (item.getGroupId())
			{
			case type_item_info:
				// Get the specified item
				if (playlist != null)
				{
	   				AudioItem audioItem = playlist.getItem(index);
	   				if (audioItem != null)
	   				{
	   					audioItem.type.isLiveStream();
						gettingTrackInfoItem = audioItem;
	   					// Stored before showDialog because onPrepareDialog reads
	   					// gettingTrackInfoItem to start the fetch.
	   					showDialog(DIALOG_GET_TRACK_INFO);
	   				}
				}
				break;
			
			case type_ringtone:
				// Set as ringtone
				if (ringtoneEnabled)
				{
					// Write-settings access is checked first; without it the settings screen is
					// offered and onActivityResult goes on to the storage step.
					if (canWriteSettings())
					{
						requestStoragePermissionForRingtone(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

			case type_notification_sound:
				// Set as notification sound
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionForRingtone(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

			case type_alarm_ringtone:
				// Set as alarm sound
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionForRingtone(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
				
			case type_share:
				if (shareEnabled)
		    	{
					Intent sharingIntent = null;
					if (playlist != null)
					{
	   					AudioItem audioItem = playlist.getItem(index);
	   					if (audioItem != null)
	   					{
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
					        String shareBody = nowPlayingText(audioItem);
					        if (shareBody.length() == 0)
					        {
					        	shareBody = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
					        }
					        
							sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
	   					}
	   					else
	   					{
	    					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();   						
	   					}
					}
					else
					{
    					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();   						
					}
				
	    			if (sharingIntent != null)
	    			{
	    				startActivity(sharingIntent);
	    			}
		    	}				
				break;
			
			case type_caching_queue_item:
				// Download the file and play it when done
				if (playlist != null)
				{
	   				AudioItem item6 = playlist.getItem(index);
	   				if (item6 != null && item6.isCacheable() && !item6.type.isLiveStream())
	   				{
   						// Two codes from IdGenerator keep the play and reload PendingIntents
   						// apart, since PendingIntents with equal intents and request codes would
   						// be shared.
   						int requestCode = IdGenerator.next();
   						Playlist newPlaylist2 = playlist;
   						String autoPlayName = item6.title;
						Intent service2 = new Intent("com.mivorio.dev821064.app954568.audio.action.PLAY", null, this, AudioService.class);
						service2.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", index);
						service2.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
						if (newPlaylist2 != null)
						{
							service2.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_ID", newPlaylist2.id);
						}
						
						service2.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX", Audio516210_PlaylistManager.getActionPrefix());
						
						if (autoPlayName != null && !autoPlayName.isEmpty())
						{
							// Set a notification title
							service2.putExtra("com.mivorio.dev821064.app954568.extra.TITLE", autoPlayName);
						}

						// Intent to reload the playlist
						Intent loadIntent = Audio516210_PlaylistManager.createLoadIntent(this, "Audio516210_playlist.json");
						service2.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						
						// Intent to play the file when the download completes
						PendingIntent pendingResult2 = PendingIntent.getService(
							this,
							requestCode,
							service2,
							0);
						
						// Cache the file
						if (pendingResult2 != null)
						{
							// With the cache service bound the download is requested directly;
							// otherwise the same request goes as a DOWNLOAD intent with AUTOPLAY
							// true and the PendingIntent.
							if (audioCacheService != null)
							{
	      						audioCacheService.download(item6.url, false, true, pendingResult2);
							}
							else
							{
		      					Intent service = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		      					service.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", item6.url);
		      					service.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", true);
	      						service.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT", pendingResult2);
		      					startService(service);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
    						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
	   				}
				}
				break;
				
			case type_download_only:
				if (playlist != null)
				{
	   				AudioItem item7 = playlist.getItem(index);
	   				if (item7 != null && item7.isCacheable() && !item7.type.isLiveStream())
	   				{
	   					if (audioCacheService != null)
	   					{
	   						audioCacheService.download(item7.url);
						}
						else
						{
	      					Intent service = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	      					service.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", item7.url);
	      					service.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);
	      					startService(service);
	   					}
	   				}
				}
				break;

			case type_caching_cancel_queue_item:
				// Cancelling needs the bound cache service; there is no intent fallback for this
				// action.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item8 = playlist.getItem(index);
					if (item8 != null)
					{			
						audioCacheService.cancelDownload(item8.url);
					}
				}
				break;			
			
			case type_play_track:
			case type_play_selected_track:
				playTrack(index);

        		getAnalyticsEventName();
        		getActivityTitleForAnalytics();
				break;
			
			case type_pause_track:
				// Pause and stop act only on the current row of this playlist while the player
				// holds it; other rows do nothing.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
        		{
					audioService.resumePosition = 0;
	        		audioService.setContinuePlayback(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		        	startService(intent);
        		}
				break;
			
			case type_stop_track:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
        		{
					audioService.resumePosition = 0;
	        		audioService.setContinuePlayback(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        	startService(intent);
        		}
				break;

			case type_reset_track:
				// Reset the playback position of the track
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// For the playing row the player also seeks to 0; for other rows only the
					// cache service's stored progress, keyed by getItemKey, is reset.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemKey(index), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemKey(index), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
							
			case type_caching_delete_item:
				if (playlist != null)
				{
	   				AudioItem item9 = playlist.getItem(index);
	   				if (item9 != null)
	   				{
	   					if (audioCacheService != null)
	   					{
	   						audioCacheService.deleteCache(item9.url);
	   					}
	   					else
	   					{
		      				Intent service = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		      				service.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", item9.url);
		      				startService(service);
		      			}
	   				}
				}
				break;

			default:
				// Unknown groups go to the base class; known ones return true even when their
				// guard skipped the action.
				return super.onContextItemSelected(item);
			}

			return true;
	    }
	    
		return super.onContextItemSelected(item);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Intercept receivers
		IntentFilter filter;

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service if not already bound
		if (!serviceBound && !serviceBinding)
		{
			// Schedule binding to the player
			serviceBinding = true;
			// START with PLAYER_TYPE 0 is bound with BIND_AUTO_CREATE, creating the service if
			// needed; serviceBinding blocks a second bind until onStop.
			Intent intent = new Intent("com.mivorio.dev821064.app954568.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
        	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}					
		// The cache service is bound alongside, so the cache actions of the row menu reach it.
		if (!cacheServiceBound)
		{
			// The return value of bindService is stored, so a failed bind leaves the flag false
			// and the next onStart tries again.
			cacheServiceBound = bindService(new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up audio service receiver
		if (audioServiceReceiver == null)
		{
			// Receivers are registered only when null, and onStop sets them to null after
			// unregistering, so each start registers each receiver once.
			filter = new IntentFilter("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev821064.app954568.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Set up ringtone receiver
		if (setRingtoneReceiver == null)
		{
			filter = new IntentFilter("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		// Set up playlist manager receiver
		if (playlistManagerReceiver == null)
		{
			filter = new IntentFilter("com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev821064.app954568.Audio516210.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
  		
  		// Shows whatever is bound right now; before the player connects this is the stopped state.
  		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist if needed
		if (playlistExpandable && !Audio516210_PlaylistManager.isSavingOrExpanding(this))
		{
			// Saved only when the manager reports that it is neither saving nor expanding.
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			// cancel(true) makes the sync loop stop at its next isCancelled check and skips
			// onPostExecute.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || serviceBinding)
		{
			// Unbinding while only serviceBinding is set is valid, because bindService already
			// registered the connection.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Stop the time blink; it starts again when the service reconnects in a paused state.
		stopBlinking();

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Get broadcast manager
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		// Set the title if available
		setToolbarTitle(R.string.Audio516210_activity_title);

		// The stub is inflated with NO_ID so the inflated layout keeps its own ids; it is hidden
		// if inflation gives no view.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
   		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
   		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton b = (ImageButton)findViewById(R.id.prev);
		if (b != null)
		{
			b.setOnClickListener(this);
		}

		b = (ImageButton)findViewById(R.id.next);
		if (b != null)
		{
			b.setOnClickListener(this);
		}

		b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (b != null)
		{
			b.setOnClickListener(this);
		}

		b = (ImageButton)findViewById(R.id.indicator_repeat);
		if (b != null)
		{
			b.setOnClickListener(this);
		}

		// Create recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Used without a null check, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
        	accentColor = AppInfo.getAppNameResId(this);
        }
        
		// Restore previous state
		boolean trackInfoValid = false;
		// Saved state restores the track info fields, status text and refresh flags; the playlist
		// itself is not saved and is loaded again below.
		if (savedInstanceState != null)
		{
		    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved fetch item, or an open info dialog, later forces a reload with a maximum age
			// of 0.
			trackInfoValid = gettingTrackInfoItem != null;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); 
			trackInfoYear = savedInstanceState.getString("TrackInfoYear"); 
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); 
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); 
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}
			
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// AutoPlayTrack is read only on a fresh start, so recreation does not play the track
			// again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
    	
		// Set up playlist and shuffle mode
		if (!Audio516210_PlaylistManager.isLoadingOrExpanding(this))
		{
			// resourcesLoaded on the type and file arrays chooses between the manager path, which
			// loads a file and can be refreshed, and building the list directly here.
			playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio516210_track_types, R.array.Audio516210_track_files);
			if (playlistExpandable)
			{
				// Set refresh available
				needRefreshAction = true;
				
				// load the playlist from a file
				loadPlaylist(showingTrackInfo || trackInfoValid ? 0 : 86400000L);
			}
			else
			{
				// Create the playlist from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.prefix = "Audio516210/playlist_954568_821064_516210";
				expander = expander.fromResources(
					this,
					R.array.Audio516210_track_files,
					R.array.Audio516210_track_titles,
					R.array.Audio516210_track_descriptions,
					R.array.Audio516210_track_types);
			
				// Set default mode and shuffle modes
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
		
				// The directly built list is shown at once; no manager broadcast follows on this
				// path.
				Playlist newPlaylist = expander.build();
				playlist = newPlaylist;
				
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start during a pending load the flags are computed again; after
				// recreation the saved values are kept.
				playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio516210_track_types, R.array.Audio516210_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio516210_PlaylistManager.isExpanding(this))
			{
				updateRefreshItem();
			}
		}
		
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save the display rotation
		WindowManager service = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = service.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Apply the theme colors until the toolbar swatch is ready
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Base processing
		super.onDelayedAdLoad();

		// Loads the content ad again into the same layout after the base class's delayed-load
		// handling.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts from a player holding another playlist, or any that arrive before the
			// player is bound, are ignored.
			String action = intent.getAction();

			// Only respond to messages from this instance of the player
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED".equals(action))
			{
				// Get service state
				String stateName = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.STATE");
				intent.getIntExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
				
				// valueOf throws NullPointerException when the STATE extra is missing and
				// IllegalArgumentException for an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
		 		switch (state)
		  		{						
		  		case Preparing:
		  			{
		  				if (audioService != null)
		  				{
		  					setTrackTitleText(audioService.getNowPlayingText());
		  				}
		  				
		  				// Preparing already shows the pause button, before playback starts.
		  				updatePlayPauseButtons(true);
		  				
			    		// Stop the blinking
			       		stopBlinking();
			    		
					    if (seekBar != null)
					    {
					    	seekBar.setProgress(0);
					    }
			    		
			    		setCurrentTimeText("0:00");
					    break;						
			  		}
		  			
		  		case Stopped:
		  			{
		  				if (seekBar == null)
						{
		  					seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
		  				if (seekBar != null)
		  				{
		  					seekBar.setProgress(0);
		  				}
						
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						
			    		// Stop the blinking
			    		stopBlinking();
						
						// Clear the title unless it already shows "no track"
	    				if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
	    					setTrackTitleText("");
						}
		  				
		  				break;
		  			}
			  		
	  			case Playing:
	  				{
	  					// Playing reads duration, position and title again and restarts the
	  					// progress loop through refreshPlaybackUi.
	  					refreshPlaybackUi();
	  					
	  					updatePlayPauseButtons(true);
	  					
			    		// Stop the blinking
			    		stopBlinking();
	  					break;
	  				}
	  				
	  			case Paused:
  					updatePlayPauseButtons(false);

  					// Start the blinking
		    		if (blinkTask != null)
		    		{
			    		// Paused starts the blink, while Preparing, Stopped and Playing stop it.
			    		blinkTask.start();
		    		}
	  				break;

	  			default:
	  				break;
		  		}

				// Rows are redrawn after every state change so their play states follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}					
			else if ("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position comes from the SEEK_POSITION extra and defaults to 0.
					int pos = intent.getIntExtra("com.mivorio.dev821064.app954568.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; non-empty text is blanked when the player has
				// stopped and the title shows something other than no_track.
				if ((nowPlayingText == null || nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitleText(nowPlayingText);
	        }
			else if ("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev821064.app954568.broadcast.ERROR".equals(action))
			{
				// Error message
				String errorMessage = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// A null message leaves the title as it is.
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	private void stopBlinking()
	{
		// Does nothing before currentTimeView has been looked up; otherwise stops the timer and
		// makes the time visible, since blinking may have left it hidden.
		if (blinkTask != null && currentTimeView != null)
		{
 			blinkTask.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
		}		
	}
}
