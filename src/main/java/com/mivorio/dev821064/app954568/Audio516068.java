/*
 * Runs one audio playlist screen: a RecyclerView of tracks, a control bar with play, pause,
 * previous, next, shuffle and repeat, and per-row context menus for track info, system sounds,
 * sharing and caching. The playlist is either built at once from resource arrays or requested from
 * the Audio516068_PlaylistManager service, whose LOAD, EXPAND and SAVE results come back as local
 * broadcasts to PlaylistManagerReceiver and are pushed into the bound AudioService through
 * syncServicePlaylist. onStart binds AudioService and AudioCacheService and registers three local
 * receivers, and onStop unbinds and unregisters them. Track info goes through two managed dialogs:
 * a progress dialog whose onPrepareDialog starts a background fetch, and a result dialog filled
 * from the trackInfo fields that the fetch callbacks set on uiHandler. Shuffle and repeat modes
 * live in a private preferences file and are reapplied to each loaded or expanded playlist.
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
 * Acts as its own click listener for the control bar and as the adapter's item-click and
 * context-menu listener, so row taps arrive in onPlaylistItemClick and row menus in
 * onPlaylistItemContextMenu, with the chosen entry handled by onContextItemSelected.
 */
public class Audio516068 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean retainByDefault = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether this activity's parent can be
	 * reached under the "material" check.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
	/**
	 * App-name resource id for the fallback share text; -1 until onCreate fills it from
	 * AppInfo.getAppNameResId, and it is only filled while still -1.
	 */
	int listeningAppId = -1;
	/**
	 * Set only when onToolbarSwatchReady gets a colour other than -1, and then painted as the
	 * music controls' background.
	 */
	private int toolbarColor;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio516068_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Builds the "listening to" share text. The title is followed by whichever of artist, album
	 * and year are non-empty, in parentheses and separated by commas. The URL is appended when the
	 * item includes one. For example, title "Song", artist "A", year "2001" gives "Song (A,
	 * 2001)". With no title the text is just the URL, and with neither it is empty. A non-empty
	 * text is wrapped in listening_to; an empty one, as for a null item, gives an empty result.
	 */
	private String describeTrack(AudioItem item)
	{
		String trackTitle = "";

		if (item != null)
		{
			trackTitle = item.title;

			// A null or empty title takes the else branch, which resets trackTitle to "", so the
			// length check on the return line never sees a null.
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					trackTitle = trackTitle + " (";

					if (hasArtist)
					{
						trackTitle = trackTitle + artist;

						if (hasAlbum)
						{
							trackTitle = trackTitle + ", " + album;
						}

						if (hasYear)
						{
							trackTitle = trackTitle + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						trackTitle = trackTitle + album;

						if (hasYear)
						{
							trackTitle = trackTitle + ", " + year;
						}
					}
					else if (hasYear)
					{
						trackTitle = trackTitle + year;
					}

					trackTitle = trackTitle + ")";
				}

				// Here the URL is added only when hasWebUrl accepts it, while the untitled branch
				// below uses any non-empty url.
				if (item.hasWebUrl())
				{
					if (trackTitle.length() > 0)
					{
						trackTitle = trackTitle + " ";
					}
					trackTitle = trackTitle + item.url;
				}
			}
			else
			{
				trackTitle = "";
				String url = item.url;
				if (url != null && url.length() > 0)
				{
					trackTitle = item.url;
				}
			}
		}

		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}

	/**
	 * Decides between asking for storage permission and setting the sound now. The request code
	 * does double duty: it is the permission request code, so onRequestPermissionsResult can tell
	 * which sound type was wanted, and when permission is already held it picks TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM for setAsSound.
	 */
	private void applySoundWithPermission(int requestCode, int trackIndex)
	{
		// Saved first because the answer arrives later in onRequestPermissionsResult, which reads
		// pendingTrackIndex rather than a parameter, and the rationale dialog reads
		// pendingRequestCode when the user taps OK.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
					// Show an explanation to the user *asynchronously* -- don't block
					// this thread waiting for the user's response! After the user
					// sees the explanation, try again to request the permission.
				String explanation = getString(R.string.file_save_permission_request);
				// The rationale dialog only explains; the system request is made from its OK
				// handler, and any other outcome clears the pending pair so a later permission
				// result cannot act on a stale track.
				showConfirmDialog(explanation,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int buttonId)
						{
							switch (buttonId)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Reads the field at tap time, so the code requested is
									// whatever pendingRequestCode holds then, not necessarily this
									// call's requestCode.
									ActivityCompat.requestPermissions(Audio516068.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								}
								default:
								{
									// Reached for Cancel as well, since showConfirmDialog gives
									// both buttons this one listener.
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
					// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
				// Permission has already been granted
			switch (requestCode)
			{
				// Each code maps to one RingtoneManager type; any other code sets nothing but
				// still clears the pending pair below.
				case RINGTONE_REQUEST_CODE:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case NOTIFICATION_SOUND_REQUEST_CODE:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case ALARM_SOUND_REQUEST_CODE:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// Cleared after the immediate path so a later onActivityResult for write settings,
			// which checks for -1, does not replay this request.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Asks Audio516068_PlaylistManager to read the saved playlist file. Nothing is returned here:
	 * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * PlaylistManagerReceiver adopts the loaded list or falls back to expandPlaylist. Callers pass
	 * one day (86400000 ms) normally and 0 from onCreate while track info is showing or pending.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516068.PlaylistManager.action.LOAD", null, this, Audio516068_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516068_playlist.json");
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Fills the trackInfo fields for the live-stream path that showTrackInfo takes. Metadata is
	 * used only when shoutcastInfo is non-null and not identical (!=) to the result of
	 * TrackInfo2.empty(); the failure callbacks pass that result, so they get just the item's
	 * title and description.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 shoutcastInfo)
	{
		String status;
		if (shoutcastInfo != null && shoutcastInfo != TrackInfo2.empty())
		{
			String nl = System.getProperty("line.separator");
			// A song title is set below the item title after a blank line: item "Radio X" with
			// song "Tune" gives "Radio X", two line separators, then "Tune". With an empty song
			// title only the item title is kept.
			trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + nl + nl + shoutcastInfo.getSongTitle() : item.title;

			// Five lines: online or offline (online is any nonzero value), current and unique
			// listeners, peak, maximum and bitrate, joined by the platform line separator.
			status = new StringBuilder()
					.append(getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(nl)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))).append(nl)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))).append(nl)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			status = "";
		}
		trackInfoShoutcast = status;
		// Artist, album and year are blanked because onPrepareDialog hides each section whose text
		// is empty, so only title, stream status and description appear.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends a live-stream fetch. The task and pending-item fields are cleared on the calling thread
	 * at once, so onSaveInstanceState stops recording a pending fetch, while the dialog swap runs
	 * on uiHandler: drop the progress dialog, fill the fields, reset the scroll and show the
	 * result dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 shoutcastInfo)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, shoutcastInfo);
					// Each new result starts at the top of its scroll view; only a restored dialog
					// reuses a saved offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Each entry is added with a group id naming its action and with the row position as its item
	 * id, which onContextItemSelected reads back with getItemId. Entries only appear when the
	 * playlist exists and the position is valid; the ringtone entry also needs a phone radio, and
	 * each sound or share entry is gated by its allowed flag.
	 */
	@Override
	public final void onPlaylistItemContextMenu(ContextMenu contextMenu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				// Track info is offered only for a real item; a null item still gets the sound and
				// share entries under a generic header.
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony())
			{
				contextMenu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed)
			{
				contextMenu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed)
			{
				contextMenu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				contextMenu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Returns true for entries handled here; repeat entries count as handled only when a playlist
	 * exists, and everything unhandled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		int id = item.getItemId();
		switch (id)
		{
			// The shuffle entries set consumed, so super.onOptionsItemSelected does not receive
			// them.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = true;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
			// Saves the scroll position and player state first, then rebuilds the playlist from
			// resources through the manager service; the result arrives as a PLAYLIST_EXPANDED
			// broadcast.
			case R.id.refresh:
			{
				consumed = true;
				savePlaylistState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Starts the service with its own stop action and class, so nothing is sent before the
			// service has been bound.
			case R.id.stop:
			{
				consumed = true;
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// Picks the share text from the best source available: the service's now-playing text
			// plus the current item's web url when the service is prepared, otherwise
			// describeTrack on the playlist's current item, otherwise a line naming the app.
			case R.id.share:
			{
				consumed = true;
				String trackTitle = "";

				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					// The no_track string is what setTrackTitle shows when nothing is loaded, so
					// it is never shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						trackTitle = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasWebUrl())
					{
						if (trackTitle.length() > 0)
						{
							trackTitle = trackTitle + " ";
						}
						trackTitle = trackTitle + audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					trackTitle = describeTrack(playlist.getCurrentItem());
				}

				// Also reached when the service is prepared but neither a title nor a web url was
				// available.
				if (trackTitle.length() == 0)
				{
					trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, listeningAppId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(shareIntent);
				break;
			}
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Item ids are playlist positions set when the menu was built, and group ids choose the
	 * action. A case that breaks without acting, for example because its allowed flag is off,
	 * still reaches the final return true, so the event is reported as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// An id of -1 cannot be a row position, so such items go to the superclass.
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId)
		{
			case CONTEXT_MENU_GROUP_TRACK_INFO:
			{
				// pendingTrackItem must be set before showDialog, because onPrepareDialog for the
				// progress dialog reads it to start the fetch.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_RINGTONE:
			{
				// Setting a system sound needs two grants in turn: write-settings access, asked
				// for through the system settings screen and resumed in onActivityResult, and then
				// the storage permission handled by applySoundWithPermission.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						applySoundWithPermission(RINGTONE_REQUEST_CODE, itemId);
					}
					else
					{
						requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, itemId);
					}
					return true;
				}
				break;
			}
			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
			{
				if (notificationSoundAllowed)
				{
					if (canWriteSettings())
					{
						applySoundWithPermission(NOTIFICATION_SOUND_REQUEST_CODE, itemId);
					}
					else
					{
						requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST_CODE, itemId);
					}
					return true;
				}
				break;
			}
			case CONTEXT_MENU_GROUP_ALARM_SOUND:
			{
				if (alarmSoundAllowed)
				{
					if (canWriteSettings())
					{
						applySoundWithPermission(ALARM_SOUND_REQUEST_CODE, itemId);
					}
					else
					{
						requestWriteSettingsPermission(ALARM_SOUND_REQUEST_CODE, itemId);
					}
					return true;
				}
				break;
			}
			case CONTEXT_MENU_GROUP_SHARE:
			{
				// A share needs a playlist and a resolvable item; either failure shows a toast and
				// no chooser, and the method still returns true.
				if (shareAllowed)
				{
					Intent sendIntent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null)
						{
							String trackTitle = describeTrack(audioItem);

							if (trackTitle.length() == 0)
							{
								trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, listeningAppId));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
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

					if (sendIntent != null)
					{
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			}
			// Downloads the track and starts playback afterwards. The play request is wrapped in a
			// PendingIntent given to the cache service, together with a PendingIntent that reloads
			// the saved playlist file; live streams and uncacheable items fall through untouched.
			case CONTEXT_MENU_GROUP_LAZY_LOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code from IdGenerator because
						// PendingIntent matching ignores extras, so a reused code with an equal
						// intent would hand back an earlier intent carrying another track index.
						int playRequestCode = IdGenerator.next();
						Playlist savedPlaylist = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.mivorio.dev821064.app954568.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);

						if (savedPlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_ID", savedPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX", Audio516068_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev821064.app954568.extra.TITLE", title);
						}
						Intent requestAutoLoadIntent = Audio516068_PlaylistManager.createLoadIntent(this, "Audio516068_playlist.json");
						playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), requestAutoLoadIntent, 0));

						// A null result shows an error toast and starts no download.
						PendingIntent startPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
						if (startPlayIntent != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent with the autoplay flag and intent as
							// extras, and startService starts the service if it is not running.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.url, false, true, startPlayIntent);
							}
							else
							{
								Intent serviceIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
								serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT", startPlayIntent);

								startService(serviceIntent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			}
			// The same split as above without autoplay: call the bound service, or start it with a
			// DOWNLOAD intent and AUTOPLAY false.
			case CONTEXT_MENU_GROUP_CACHE:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.url);
							return true;
						}

						Intent serviceIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
						serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);

						startService(serviceIntent);
						return true;
					}
				}
				break;
			}
			// Unlike caching, there is no intent fallback: cancelling needs a bound cache service.
			case CONTEXT_MENU_GROUP_UNCACHE:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.url);
						return true;
					}
				}
				break;
			}
			// Both play groups start the row's track at once through playTrack.
			case CONTEXT_MENU_GROUP_PLAY:
			case CONTEXT_MENU_GROUP_PLAY_NOW:
			{
				playTrack(itemId);

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Pause and stop act only on the row that is the current track of the playlist the
			// service is playing; resume position and continue-playback are cleared first, as
			// playTrack also does before starting a track.
			case CONTEXT_MENU_GROUP_PAUSE:
			{
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.resumePosition = 0;
					audioService.setContinuePlayback(false);
					Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playIntent);
					return true;
				}
				break;
			}
			case CONTEXT_MENU_GROUP_STOP:
			{
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.resumePosition = 0;
					audioService.setContinuePlayback(false);
					Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
					return true;
				}
				break;
			}
			// For the current track of the playing playlist this seeks to 0 and, if the cache
			// service is bound, zeroes its stored progress; for any other row only the stored
			// progress is zeroed, which needs the cache service. Rows are redrawn only when
			// something changed.
			case CONTEXT_MENU_GROUP_PRIORITY_PREEMPT:
			{
				if (audioService != null && playlist != null)
				{
					boolean done = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
						}
						done = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
						done = true;
					}
					if (done)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			// Deletes the item's cached data through the cache service, or by a DELETE intent when
			// it is not bound; the playlist itself is not changed here.
			case CONTEXT_MENU_GROUP_DELETE_FROM_PLAYLIST:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(audioItem.url);
							return true;
						}

						Intent serviceIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);

						startService(serviceIntent);
						return true;
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Ticks the shuffle and repeat sub-menu entries that match the modes stored in preferences
	 * before the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				// Any mode other than SEQUENTIAL ticks the shuffle-on entry.
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF and any value without its own case keep the repeat-off entry.
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}

				MenuItem subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sets up views and state, then gets a playlist in one of three ways: request it from the
	 * manager service when the resources mark it as expandable, build it at once from resource
	 * arrays otherwise, or, when the manager is already loading, wait for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must exist before onStart, which registers the three receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio516068_activity_title);

		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null)
		{
			vs.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout rather than one given
			// by the stub.
			vs.setInflatedId(View.NO_ID);
			View progressLayout = vs.inflate();

			if (progressLayout == null)
			{
				vs.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up once and kept; updatePlayPauseButtons relies on the same
		// fields to switch their visibility.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		// audio_main must contain this view: the next line calls it unguarded, and playTrack and
		// AudioServiceReceiver use it without null checks too.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
			// Changes in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
			// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Filled only on the first pass; a value already set is kept.
		if (listeningAppId == -1)
		{
			listeningAppId = AppInfo.getAppNameResId(this);
		}

		// trackInfoPending covers both a result dialog that was showing and a fetch that was
		// interrupted, so a playlist load made below asks for a maximum age of 0 instead of one
		// day in either case.
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A non-null item means the progress dialog was up when state was saved; keeping it
			// lets onPrepareDialog start the fetch again.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved status line is shown again at once, before any service has connected.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}
		
		Intent intent = getIntent();
		// The auto-play request is honoured only on a fresh start, so recreating after rotation
		// does not start the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		// refreshList and onServiceConnected play track 0 only while this is true; it is reset
		// here on every create.
		autoPlayPending = false;
		// When no load is in progress, resourcesLoaded decides the path: true sends a load request
		// and waits for the broadcast, false builds the list at once from the track arrays and
		// shows it.
		if (!Audio516068_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio516068_track_types,
					R.array.Audio516068_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);	// Maximum age of one day unless track info is being shown
			}
			else
			{
				// Built with the same prefix, source, modes and owner class that expandPlaylist
				// uses, so a list built here and one expanded by the service carry the same
				// settings.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.prefix = "Audio516068/playlist_954568_821064_516068";
				Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio516068_track_files,
						R.array.Audio516068_track_titles, R.array.Audio516068_track_descriptions,
						R.array.Audio516068_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				refreshList();
			}
		}
		else
		{
			// A load already running: on a fresh instance the expandable and refresh-action flags
			// are recomputed, and a restored instance keeps its saved values.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio516068_track_types, R.array.Audio516068_track_files);
			}

			// If the manager is expanding, the refresh progress is shown now, or flagged for when
			// the menu exists.
			if (Audio516068_PlaylistManager.isExpanding(this))
			{
				updateRefreshState();
			}
		}

		// Hardware volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if(display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 means no status-bar colour is known yet, so applyTheme derives one from the toolbar
		// theme; onToolbarSwatchReady may call it again with real colours.
		applyTheme(-1);
	}

	/**
	 * -1 means the swatch gave no toolbar colour, leaving the controls' background alone; the
	 * status-bar colour is passed on either way, and -1 there again makes applyTheme fall back to
	 * the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		
		applyTheme(statusBarColor);
	}
	
	/**
	 * highlightColor is the given status-bar colour, or the contrast colour of the toolbar theme
	 * when -1 is passed; if neither applies it keeps its previous value. dimColor is
	 * highlightColor blended with the toolbar theme colour. Play, pause, previous, next and the
	 * time and title texts use highlightColor; the shuffle and repeat indicators start in dimColor
	 * until updateShuffleIcon and updateRepeatIcon recolour them by mode.
	 */
	private void applyTheme(int statusBarColor)
	{
		if (statusBarColor == -1)
		{
			int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0)
			{
				statusBarColor = ThemeUtils.contrastColor(ThemeUtils.getThemeColor(this, toolbarThemeRes));
				highlightColor = statusBarColor;
			}
		}
		else
		{
			highlightColor = statusBarColor;
		}
		
		dimColor = highlightColor;
		int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0)
		{
			dimColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, toolbarThemeRes), highlightColor);
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
	
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(highlightColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(highlightColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(highlightColor);
		}
	}

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position gives an item, that it is not a live stream and, for ringtones, that the device has
     * a phone radio; each failure shows its own toast. Only then is SetRingtoneService started
     * with the item, the playlist's audio folder and the type, and its result broadcast goes to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && RingtoneManager.TYPE_RINGTONE == ringtoneType)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneServiceIntent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneServiceIntent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        ringtoneServiceIntent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneServiceIntent);
                    }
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
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the user-facing name used in the failure toasts; only the three RingtoneManager types
     * above are valid, and anything else throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int nameId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                nameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                nameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                nameId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(nameId);
    }

    /**
     * The file holding shuffle and repeat modes; it is separate from getPreferences(MODE_PRIVATE),
     * which keeps the list position and player state.
     */
    private SharedPreferences getPreferences6()
    {
        return getSharedPreferences("com.mivorio.dev821064.app954568.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins, with SEQUENTIAL when nothing is stored; the string must name
     * a ShuffleMode constant, since valueOf throws for anything else. The playlist, service and
     * SEQUENTIAL fallbacks are used only if no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences sharedPreferences = getPreferences6();

        Playlist.ShuffleMode savedShuffleMode = sharedPreferences != null ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (savedShuffleMode == null)
        {
            savedShuffleMode = playlist != null ? playlist.shuffleMode : audioService != null
                    ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }

        return savedShuffleMode;
    }

    /**
     * Same scheme as getShuffleMode, with REPEAT_MODE defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedPreferences = getPreferences6();

        Playlist.RepeatMode savedRepeatMode = sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

        if (savedRepeatMode == null)
        {
            savedRepeatMode = playlist != null ? playlist.repeatMode : audioService != null
                    ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }

        return savedRepeatMode;
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Creates the two managed dialogs once; later showDialog calls reuse them and run
	 * onPrepareDialog, until removeDialog drops one so it is built again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				{
					LayoutInflater inflater = LayoutInflater.from(this);
					// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can
					// read its scroll offset.
					trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

					return new android.support.v7.app.AlertDialog.Builder(this)
							.setTitle(R.string.audio_context_menu_track_info)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Both closing routes clear showingTrackInfo, which
									// onSaveInstanceState saves and onPrepareDialog requires
									// before filling the view.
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
				}

			case DIALOG_GETTING_TRACK_INFO:
				{
					ProgressDialog dialog = new ProgressDialog(this);
					dialog.setMessage(getString(R.string.getting_track_info));
					dialog.setIndeterminate(true);
					// Cancelling while a fetch runs stops the task, closes any asset descriptor
					// opened for it and removes the dialog, so the next request creates a fresh
					// one; with no task running the dialog just closes.
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								if (pendingTrackFd != null)
								{
									try
									{
										pendingTrackFd.close();
									}
									catch (IOException e)
									{
										// already closed
									}
									pendingTrackFd = null;
								}
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});

					return dialog;
				}

			default:
				{
					return super.onCreateDialog(id);
				}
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
					// Filled only while showingTrackInfo is set; each section below is shown with
					// its text when non-empty and hidden, heading and divider included, otherwise.
					if (showingTrackInfo && trackInfoView != null)
					{
						TextView textView;
						textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null)
						{
							// Falls back to track_has_no_title for a null or empty title.
							textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
									: getString(R.string.track_has_no_title));
						}

						View headerView;
						View headerLine;

						headerView = trackInfoView.findViewById(R.id.artist_heading);
						headerLine = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (headerView != null)
							{
								headerView.setVisibility(View.VISIBLE);
							}
							if (headerLine != null)
							{
								headerLine.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headerView != null)
							{
								headerView.setVisibility(View.GONE);
							}
							if (headerLine != null)
							{
								headerLine.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						headerView = trackInfoView.findViewById(R.id.album_heading);
						headerLine = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (headerView != null)
							{
								headerView.setVisibility(View.VISIBLE);
							}
							if (headerLine != null)
							{
								headerLine.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headerView != null)
							{
								headerView.setVisibility(View.GONE);
							}
							if (headerLine != null)
							{
								headerLine.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						headerView = trackInfoView.findViewById(R.id.year_heading);
						headerLine = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (headerView != null)
							{
								headerView.setVisibility(View.VISIBLE);
							}
							if (headerLine != null)
							{
								headerLine.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headerView != null)
							{
								headerView.setVisibility(View.GONE);
							}
							if (headerLine != null)
							{
								headerLine.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
						headerLine = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (headerView != null)
							{
								headerView.setVisibility(View.VISIBLE);
							}
							if (headerLine != null)
							{
								headerLine.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headerView != null)
							{
								headerView.setVisibility(View.GONE);
							}
							if (headerLine != null)
							{
								headerLine.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						headerView = trackInfoView.findViewById(R.id.description_heading);
						headerLine = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (headerView != null)
							{
								headerView.setVisibility(View.VISIBLE);
							}
							if (headerLine != null)
							{
								headerLine.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);

								// The scroll is posted so it runs after the text has been laid
								// out; trackInfoScrollY is 0 for a new result and the saved offset
								// after a restore. It is only restored when a description is
								// present.
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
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
							if (headerView != null)
							{
								headerView.setVisibility(View.GONE);
							}
							if (headerLine != null)
							{
								headerLine.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
					}

					break;
				}
			// Starts the fetch each time the progress dialog is shown. Live streams use
			// TrackInfoFetchTask on the url; other items read tags from an asset descriptor or
			// from the url. Results reach showTrackInfo or dataRead, which replace this dialog
			// with the result dialog; an unopenable asset or a missing item only removes it.
			case DIALOG_GETTING_TRACK_INFO:
				{
					// The listeners need a fixed reference: the field is cleared by showTrackInfo
					// and may be replaced by a later request before they run.
					final AudioItem pendingSnapshot = pendingTrackItem;
					if (pendingSnapshot != null)
					{
						if (pendingSnapshot.type.isLiveStream())
						{
							// A url that failed last time, kept in lastBadHtml, is not fetched
							// again; it goes straight to the title-only dialog.
							if (isNewHtml(pendingSnapshot.url))
							{
								pendingTrackItem = pendingSnapshot;
								TrackInfoFetchTask task = new TrackInfoFetchTask(new TrackInfoTask.Listener()
								{
									@Override
									public void onTrackInfoReady(TrackInfo2 info)
									{
										showTrackInfo(pendingSnapshot, info);
									}

									@Override
									public void onTrackInfoFailed()
									{
										// Recorded so the next request for this stream skips the
										// fetch; only the most recent failing url is remembered.
										lastBadHtml = pendingSnapshot.url;
										showTrackInfo(pendingSnapshot, TrackInfo2.empty());
									}
								});
								trackInfoTask = task;

								task.execute(new String[]{pendingSnapshot.url});
							}
							else
							{
								showTrackInfo(pendingSnapshot, TrackInfo2.empty());
							}
						}
						else
						{
							pendingTrackItem = pendingSnapshot;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfoReady(TrackInfo2 info)
								{
									// The item's own title stands in when the tags have none.
									dataRead(info.title.length() > 0 ? info.title : pendingSnapshot.title, info.artist, info.album, info.year,
											pendingSnapshot.description);
								}

								@Override
								public void onTrackInfoFailed()
								{
									showTrackInfo(pendingSnapshot, TrackInfo2.empty());
								}

								// Called from onTrackInfoReady with tag values; the update runs on
								// uiHandler, clearing the pending fetch and stream status before
								// showing the result dialog.
								public void dataRead(final String title, final String artist, final String album,
										final String year, final String description)
								{
									if (uiHandler != null)
									{
										uiHandler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(DIALOG_GETTING_TRACK_INFO);
												trackInfoTitle = title;
												trackInfoArtist = artist;
												trackInfoAlbum = album;
												trackInfoYear = year;
												trackInfoDescription = description;
												trackInfoShoutcast = "";
												pendingTrackItem = null;
												trackInfoTask = null;
												trackInfoScrollY = 0;

												showingTrackInfo = true;
												showDialog(DIALOG_TRACK_INFO);
											}
										});
									}
								}
							};

							// Asset items are read through an AssetFileDescriptor kept in
							// pendingTrackFd, so cancelling the progress dialog can close it;
							// other items are read by StreamInfoTask from their url.
							if (pendingSnapshot.isAsset())
							{
								AssetInfoTask assetTask = new AssetInfoTask(listener);
								trackInfoTask = assetTask;

								try
								{
									String url = pendingSnapshot.url;
									String folder = playlist != null ? playlist.audioFolder : null;
									// Asset path is folder + "/" + url unless the folder is null
									// or empty. For example, folder "audio" with url "a.mp3" opens
									// "audio/a.mp3". Without a loaded playlist the bare url is
									// opened.
									String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
									pendingTrackFd = getAssets().openFd(path);
									assetTask.execute(new AssetFileDescriptor[]{pendingTrackFd});
								}
								catch (IOException e)
								{
									// If the asset cannot be opened the fetch is dropped and the
									// progress dialog removed, without showing a result dialog.
									e.printStackTrace();
									trackInfoTask = null;
									pendingTrackItem = null;
									if (uiHandler != null)
									{
										uiHandler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(DIALOG_GETTING_TRACK_INFO);
											}
										});
									}
								}
							}
							else
							{
								StreamInfoTask streamTask = new StreamInfoTask(listener);
								trackInfoTask = streamTask;

								streamTask.execute(new String[]{pendingSnapshot.url});
							}
						}
					}
					else
					{
						// No pending item, as when the dialog is prepared after its item was
						// cleared, simply removes the progress dialog.
						if (uiHandler != null)
						{
							uiHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
					}
					break;
				}
		}
	}

	/**
	 * Returning from the write-settings screen: if the grant is now present and a request is
	 * pending, the flow continues with the storage permission step; otherwise the pending pair is
	 * cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_REQUEST_CODE:
			{
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Scroll position and player state are saved on every pause, so refreshList can restore the
	 * list position later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		
		retainingConfig = false;
	}

	/**
	 * Coming back from stopped, an expandable playlist is refreshed by the manager's status:
	 * EXPANDED re-expands from resources, SAVED reloads the file with a one-day maximum age, and
	 * other statuses leave the current list.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio516068_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);	// Maximum age of one day
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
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

	/**
	 * Binds both services and registers the three local receivers. serviceBindPending stops a
	 * second bind before onServiceConnected sets serviceBound, and each receiver field is null
	 * after onStop, so registration happens once per start.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindPending)
		{
			serviceBindPending = true;
			Intent playIntent = new Intent("com.mivorio.dev821064.app954568.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);

			bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound alongside, so the cache actions of the row menu reach it.
		if (!cacheServiceBound)
		{
			// cacheServiceBound takes bindService's return value, so a failed bind leaves it false
			// and the next start tries again.
			cacheServiceBound = bindService(new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.mivorio.dev821064.app954568.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET");
			serviceFilter.addAction("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, serviceFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev821064.app954568.Audio516068.PlaylistManager.broadcast.PLAYLIST_LOADED");

			serviceFilter.addAction("com.mivorio.dev821064.app954568.Audio516068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			serviceFilter.addAction("com.mivorio.dev821064.app954568.Audio516068.PlaylistManager.broadcast.PLAYLIST_SAVED");
			serviceFilter.addAction("com.mivorio.dev821064.app954568.Audio516068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			serviceFilter.addAction("com.mivorio.dev821064.app954568.Audio516068.PlaylistManager.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, serviceFilter);
			}
		}

		// Brings the seek bar, times and title in line with the service as far as it is known now;
		// onServiceConnected runs it again once the playback service connects.
		refreshControls();
	}

	/**
	 * Persists an expandable playlist unless the manager is already saving, stops the cache task,
	 * unbinds both services and unregisters the receivers. The bind-pending case is unbound too,
	 * since bindService has already registered the connection.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio516068_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (playlistCacheTask != null)
		{
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

		if (serviceBound || serviceBindPending)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so setTrackTitle and refreshControls look the views up again on the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Saves the track-info dialog state, the refresh flags and the status line under the keys
	 * onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the result dialog is showing;
		// otherwise no key is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * True only when both the service and the playlist exist and the service plays a playlist
	 * isSameAs accepts; receivers and controls use it to ignore playback of other playlists.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no write-settings grant to check, so it counts as held.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it
		// out.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * False for a null url and for the url that last failed, so the fetch is skipped for both.
	 */
	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the path the
	 * service gives for it.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its place. When the service's
	 * playlist differs from the field but comes from the same source, the current index is carried
	 * over; a list from another source leaves the service untouched. At both call sites the field
	 * already holds newPlaylist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.refreshState();
				if (!servicePlaylist.isEqualTo((Object) playlist))
				{
					// A service playing some other source keeps its own playlist; nothing is
					// handed over.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's own index is trusted when it points at the item being played:
					// index 3 holding the current item gives the new list index 3. If it does not
					// match, the item is looked up in the new list by identity and then by url,
					// and an index the new list rejects as invalid is not applied.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied whenever it had a playlist, even if the
				// index was not moved.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Rebuilds the playlist from the track resource arrays in the manager service. A playlist
	 * built from the expander settings alone is handed over through setLoadedPlaylist before the
	 * service starts, the array ids go in the intent, and SAVE_AFTER_EXPANDING asks for the result
	 * to be written to the playlist file. The result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516068.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio516068_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.prefix = "Audio516068/playlist_954568_821064_516068";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio516068_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516068_track_files);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516068_track_titles);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516068_track_descriptions);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516068_track_types);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516068_playlist.json");
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows refresh progress now, or flags it for onCreateOptionsMenu if the menu has not been
		// built.
		updateRefreshState();
	}

	/**
	 * The playlist to write is passed through the static setLoadedPlaylist, set before the SAVE
	 * intent is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio516068.PlaylistManager.action.SAVE", null, this, Audio516068_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio516068_playlist.json");

		Audio516068_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Attaches or updates the adapter, scrolls to the saved position and, when the service is
	 * known, carries out any auto-play; onServiceConnected does the same, so whichever of the two
	 * first finds both playlist and service starts the track, and each clears the request.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once, with this activity as all three listeners; later calls only
		// swap its playlist.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio516068);
			recyclerView.setAdapter(listAdapter);
		}
		else
		{
			PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the saved scroll position
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			int listIndex = sharedPreferences.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Interacts with onServiceConnected()
		if (playlist != null && audioService != null)
		{
			// Triggered by intent
			if (autoPlayTrack >= 0)
			{
				// Java's && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !sameSource). A track is auto-played when the service is stopped, or when it is
				// paused on some other playlist source.
				boolean sameSource = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameSource)
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				// Nothing to auto-play: return early, leaving autoPlayPending as it was.
				if (!autoPlayPending)
				{
					return;
				}

				boolean sameSource = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameSource)
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}
	
	/**
	 * Colour defaults used until applyTheme sets highlightColor; dimColor is always reassigned
	 * there from highlightColor.
	 */
	private int dimColor = -536870913;
	private int highlightColor = -536870913;

	/**
	 * Stores the first fully visible row (0 when none is fully visible), the playlist's player
	 * state and its current index in the activity's private preferences; commit writes
	 * synchronously before returning.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION)
			{
				first = 0;
			}

			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);

			if (sharedPreferences != null)
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", first);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The share action is pinned to the bar only when showShareAction is set, and removed
	 * otherwise; the refresh entry is kept only while needRefreshAction holds, and a refresh
	 * requested before the menu existed starts its animation here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady)
			{
				updateRefreshState();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * With the refresh item present its action view is expanded to show progress; otherwise
	 * progressWhenReady records the request so onCreateOptionsMenu starts it once the menu exists.
	 */
	private void updateRefreshState()
	{
		boolean progressRequested = true;
		if (refreshMenuItem != null)
		{
				// Start animation
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRequested = false;
		}
		progressWhenReady = progressRequested;
	}

	/**
	 * Also clears progressWhenReady, so a menu built later does not restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
				// Stop animation
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running track-info fetch and drops the pending item and service reference before
	 * the activity goes.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context-menu group ids; onPlaylistItemContextMenu adds entries under them and
	 * onContextItemSelected switches on them, so each must stay distinct.
	 */
	protected static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	protected static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	protected static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	protected static final int CONTEXT_MENU_GROUP_SHARE = 4;
	protected static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	protected static final int CONTEXT_MENU_GROUP_LAZY_LOAD = 11;
	protected static final int CONTEXT_MENU_GROUP_CACHE = 12;
	protected static final int CONTEXT_MENU_GROUP_UNCACHE = 13;
	protected static final int CONTEXT_MENU_GROUP_PLAY_NOW = 14;
	protected static final int CONTEXT_MENU_GROUP_PLAY = 15;
	protected static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	protected static final int CONTEXT_MENU_GROUP_STOP = 17;
	protected static final int CONTEXT_MENU_GROUP_PRIORITY_PREEMPT = 18;
	protected static final int CONTEXT_MENU_GROUP_DELETE_FROM_PLAYLIST = 19;

	/**
	 * These request codes serve both as permission request codes and as the selector of the
	 * RingtoneManager type.
	 */
	public static final int RINGTONE_REQUEST_CODE = 1;
	public static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
	public static final int ALARM_SOUND_REQUEST_CODE = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Sound request waiting for a permission answer; -1 in both means none. They are set before
	 * asking and cleared on refusal, cancel or completion.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Set while an instance is being retained across a configuration change, cleared on every
	 * pause.
	 */
	private boolean retainingConfig;
	/**
	 * When true, refreshList or onServiceConnected plays track 0 and clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * True when the resources mark the playlist as one the manager service loads and expands; it
	 * decides the onCreate path, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Whether the options menu keeps its refresh entry; saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * A refresh animation was requested before the menu item existed.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;

	/**
	 * Contents of the track-info dialog; they survive recreation through the saved state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the result dialog is up; cleared by its OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched; non-null means the progress dialog's fetch has not
	 * finished.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Asset descriptor opened for the current asset fetch, closed if the progress dialog is
	 * cancelled.
	 */
	AssetFileDescriptor pendingTrackFd;
	/**
	 * Url of the last live-stream fetch that failed; written by the failure callback and read by
	 * isNewHtml, and volatile so that write is visible across threads.
	 */
	volatile String lastBadHtml;

	private View trackInfoView;

	/**
	 * serviceBindPending covers the gap between bindService and onServiceConnected, so onStart
	 * does not bind twice and onStop still unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;

	/**
	 * Gates for the context-menu entries; each is checked again when its entry is chosen.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationSoundAllowed = true;
	private boolean alarmSoundAllowed = true;
	private boolean shareAllowed = false;
	private boolean showShareAction = false;

	/**
	 * The playlist shown in the list; replaced by load and expand results and, on service connect,
	 * by the service's own list when isSameAs accepts it.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean cacheServiceBound;
	private CacheSession cacheSyncTask;
	private PlaylistCacheTask playlistCacheTask;
	private LocalBroadcastManager broadcastManager;

	private String statusText;
	/**
	 * Track index from the launching intent; -1 means none, and it is reset to -1 once played.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Created with the activity on the main thread, so posted runnables update views there.
	 */
	private final Handler uiHandler = new Handler();

	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private int displayRotation = -1;

	// Animation for no track playing state
	private boolean blinkState = false;

	/**
	 * Each tick flips the current-time label between visible and hidden; startBlink forces it
	 * visible when starting.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * On connect, keeps the service's playlist when it comes from the same source, or gives the
	 * service this one when the service has none or an empty one; a non-empty list from another
	 * source is left alone. Then any requested auto-play runs and the mode icons are updated.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service object, read with get().
			audioService = (AudioService) ((ServiceBinder) service).reference.get();
			serviceBound = true;

			refreshControls();

			// The image for starting is Play so we only stop the blink
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				stopBlink();
			}

			// Track whether or not we changed the playlist
			if (playlist != null && audioService != null)
			{
				Playlist unmanagedPlaylist = audioService.getPlaylist();
				if (unmanagedPlaylist != null && unmanagedPlaylist.size() != 0)
				{
					if (playlist.isSameAs(unmanagedPlaylist))
					{
						playlist = unmanagedPlaylist;
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(unmanagedPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setContinuePlayback(false);
				}

					// Interacts with refreshList()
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

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Selects audio_cache.dat and then calls mergeCache with this screen's own file, in that
	 * order, on every connect.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
			cacheServiceBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio516068_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// cacheSyncTask is dropped with the connection; audioCacheService itself is kept.
			cacheServiceBound = false;
			cacheSyncTask = null;
		}
	};

	/**
	 * Control-bar taps. Previous and next go to the service only when it plays this playlist;
	 * otherwise they move this playlist's cursor and redraw the rows without starting playback.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			// Play hands this playlist to the service and plays its current index.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// A missing playlist falls back to index 0.
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", currentIndex);
					playIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(playIntent);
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
					Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(playIntent);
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
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, announcing the new state.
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
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					}
					break;
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					}
					break;
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					}
					break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public final void onPlaylistItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Makes the position current in the playlist, then plays it through the service only if the
	 * adapter has an item there and the service reference exists; otherwise only the cursor moves.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter is read without a null check on recyclerView, so the view must exist.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setContinuePlayback(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Forces setTrackTitle to look the title view up again.
			trackTitleView = null;

			// If the connection was lost, the play intent is reused to bind again; otherwise the
			// controls are refreshed at once.
			if (!serviceBound)
			{
				serviceBindPending = true;

				bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshControls();
			}
		}
	}

	/**
	 * Reacts to local playback broadcasts, but only while the service plays this playlist. State
	 * changes update the buttons, blink and progress and redraw the rows; position, now-playing
	 * text and error messages update the seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context receiverContext, Intent receiverIntent)
		{
			String action = receiverIntent.getAction();

			// Ignore changes to the current playback for other playlists
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED".equals(action))
			{
				String statusStateName = receiverIntent.getStringExtra("com.mivorio.dev821064.app954568.extra.STATE");
				// The STATE extra must name a PlaybackState constant; valueOf throws for null or
				// any other value.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(statusStateName);
				switch (playbackState)
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						startBlink();

						// Both SeekBar and current time
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					// Stopped clears a real title; a missing status or the no_track text is left
					// as it is.
					case Stopped:
					{
						resetProgress();

						updatePlayPauseButtons(false);
						startBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						refreshControls();
						updatePlayPauseButtons(true);
						startBlink();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						stopBlink();
						break;
					}
					default:
						break;
				}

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
					int position = receiverIntent.getIntExtra("com.mivorio.dev821064.app954568.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = receiverIntent.getStringExtra("com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a real text while the service is stopped and a
				// real title is already shown blanks the line instead.
				if (trackTitle == null || trackTitle.length() == 0)
				{
					trackTitle = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					trackTitle = "";
				}

				setTrackTitle(trackTitle);
			}
			else if ("com.mivorio.dev821064.app954568.broadcast.ERROR".equals(action))
			{
				String message = receiverIntent.getStringExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context receiverContext, Intent receiverIntent)
		{
		}
	}

	/**
	 * Returns "audio_event": "Audio" lower-cased plus "_event".
	 */
	private static String getEventName()
	{
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * Looks the seek bar up again each time, since onStop clears it. When the service plays this
	 * playlist the bar is enabled, sized to the duration and set to the position, the times and,
	 * if no title is shown, the title are filled, and a once-per-second update is scheduled while
	 * playing; otherwise everything is reset to the idle state with the time blinking.
	 */
	private void refreshControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is refreshed when the view is unknown or the status is missing or
					// still no_track, so a title already shown is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String time;
					// -1 from getPosition or getDuration is shown as 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int seekBarValue, boolean fromUser)
					{
						// Only user drags seek, and only when the service plays this playlist; the
						// time label follows the drag either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(seekBarValue);
							}
							setCurrentTime(TimeFormatter.format(seekBarValue));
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
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlink();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Puts the bar and current time back to zero, finding the bar if onStop cleared it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Needs currentTimeView, which setCurrentTime looks up; before that has run the blink does not
	 * start.
	 */
	private void startBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
	}

		// Update the seek bar once per second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Each run updates the bar and time, then reposts itself a second later while the
			// service is playing; the chain stops once playback stops or a run sees no seek bar.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * statusText is stored even when the view is missing, because onSaveInstanceState saves it and
	 * other methods compare it with no_track.
	 */
	private void setTrackTitle(String text)
	{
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

	private void setCurrentTime(String text)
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

	private void setTotalTime(String text)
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

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * SHUFFLE keeps the current image and only switches to highlightColor; SEQUENTIAL and any
	 * other value set the shuffle image in dimColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = dimColor;
					break;
				}
				case SHUFFLE:
				{
					color = highlightColor;
					break;
				}
				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Repeat uses the plain repeat image for OFF and ALL_TRACKS and the repeat-one image for
	 * ONE_TRACK; OFF and any value without its own case are dimmed.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = dimColor;
					break;
				}
				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = highlightColor;
					break;
				}
				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = highlightColor;
					break;
				}
				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, saves it and optionally
	 * toasts. The service list is shuffled separately only when it does not already share order
	 * with this playlist, which was just shuffled; a null msg, as from the options menu, shows
	 * nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesOrderWith(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences sharedPreferences = getPreferences6();

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * The service takes the mode through its setter, this playlist through its field; the mode is
	 * saved for getRepeatMode and a non-empty msg is toasted.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences sharedPreferences = getPreferences6();

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * Shows exactly one of play and pause: pause only when playing is requested and the service
	 * plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingThisPlaylist();

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null)
		{
			if (playing)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One Toast is created on first use and then reused, so each message updates it instead of
	 * making a new one; empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Explains, then opens the system screen where the user grants this package write-settings
	 * access; the answer comes back through onActivityResult with WRITE_SETTINGS_REQUEST_CODE,
	 * which reads the pending pair saved here.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String explanation = getString(R.string.write_settings_permission_request);
		showConfirmDialog(explanation,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int buttonId)
				{
					switch (buttonId)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: URI selects this app's page on that screen.
							intent.setData(Uri.parse("package:com.mivorio.dev821064.app954568"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
							break;
						}
						default:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Receives the results of SetRingtoneService; both the success and error broadcasts are
	 * ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context receiverContext, Intent receiverIntent)
		{
			String action = receiverIntent.getAction();

			if ("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Ignore
			}
			else if ("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR".equals(action))
			{
				// Ignore
			}
		}
	}

	/**
	 * Both buttons share onClickListener, which tells them apart by button id; back or touching
	 * outside goes to onCancelListener.
	 */
	private void showConfirmDialog(String explanation, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(explanation)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Uses pendingTrackIndex, saved before the request, as the track. An empty result array, or a
	 * denial, sets nothing; the pending pair is cleared for every request code, including those
	 * passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_REQUEST_CODE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_SOUND_REQUEST_CODE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_SOUND_REQUEST_CODE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Brings cache records in line with the playlist on a background thread and returns whether
	 * anything changed, which onPostExecute turns into a row redraw; activity must be set before
	 * execute. For each tracked url, a downloaded mark is dropped when auto-cache is off or the
	 * file is gone, and a DOWNLOADED state is confirmed or reset to NONE. With a service, queued
	 * items are also downloaded, PLAYING or STREAMING on other tracks becomes STOPPED, and the
	 * current track gets STREAMING, PLAYING or PAUSED.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		Audio516068 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean haveChange = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cacheAllowed = CacheSettings.isAutoCacheEnabled();
				boolean queueEnabled = CacheSettings.isFetchQueuedEnabled();

				if (activity.audioService != null)
				{
					boolean sameSource = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// With another source playing, rows are compared with an empty item, and the
					// sameSource test below keeps them from being marked as playing.
					AudioItem currentItem = sameSource ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							boolean sameTrack = item.isSameTrack(currentItem);

							// For example, a record marked downloaded whose file no longer exists
							// is unmarked and counts as a change.
							if (activity.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded)
								{
									if (!(cacheAllowed && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setDownloaded(url, false);
										haveChange = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									haveChange = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued entries are downloaded only when queued fetching is
								// enabled and the item is cacheable and not a live stream; this
								// alone does not count as a change.
								if (queueEnabled && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.url);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameSource || !sameTrack))
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									haveChange = true;
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused, and unchanged in any other state.
							if (sameSource && sameTrack)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(url, newState);
								haveChange = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the downloaded marks are reconciled; records already
					// consistent are skipped with continue and do not count as changes.
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							if (activity.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded)
								{
									if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setDownloaded(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								haveChange = true;
							}
						}
					}
				}
			}

			// Boxed so onPostExecute can unbox it from the untyped result.
			return new Boolean(haveChange);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean returned = (Boolean) result;
			// Rows are redrawn only for a completed run that changed something and while the list
			// view exists.
			if (!isCancelled() && returned && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies the manager's results. Loaded and expanded lists take the saved modes, are synced
	 * into the service, shown and given mode icons; a missing saved file falls back to expanding
	 * from resources, and only an expand error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context receiverContext, Intent receiverIntent)
		{
			String action = receiverIntent.getAction();

			if ("com.mivorio.dev821064.app954568.Audio516068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the field is replaced, so it compares against the old
				// playlist: true when the service has no playlist or the same source, and false
				// without a service.
				boolean same = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio516068_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist can leave the service untouched for another source; the
					// same flag below still hands the list over when the old one matched.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();

					// The adopted list is written back to the playlist file.
					savePlaylist();

					if (same)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					refreshControls();

					// The image for starting is Play so we only stop the blink
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						stopBlink();
					}
				}
			}
			else if ("com.mivorio.dev821064.app954568.Audio516068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved list: rebuild it from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev821064.app954568.Audio516068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean same = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio516068_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();

					if (same)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// Stops the refresh animation even when no playlist was delivered.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev821064.app954568.Audio516068.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = receiverIntent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// The STATUS extra must name a PlaylistStatus constant, since valueOf throws
					// otherwise; a missing extra is ignored.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
								// Stop refresh animation
							stopRefreshAnimation();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}
}
