/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus a control bar (play, pause,
 * previous, next, seek, shuffle, repeat) that drives a bound AudioService and mirrors its local
 * broadcasts. The playlist is either built at once from resource arrays or requested from
 * Audio515850_PlaylistManager, whose load and expand broadcasts replace the playlist field, hand
 * it to the service and refresh the list. onStart binds AudioService and AudioCacheService and
 * registers three local receivers; onStop saves, unbinds and unregisters them again. Shuffle and
 * repeat modes persist in one private preferences file, and row context menus offer track info,
 * set-as sound, sharing and cache actions.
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

public class Audio515850 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so every instance shares it; isParentReachable passes it this activity and the key
	 * "material" to decide whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Stays -1 until onCreate resolves it through AppInfo.getAppNameResId; both share actions pass
     * it to AppInfo.getAppName for the fallback "listening to" text when no track text can be
     * built.
     */
    int appTitleId = -1;
    
    /**
     * With pendingTrackIndex, carries one set-as request across the write-settings screen and the
     * runtime permission dialog, which both answer later through callbacks. The code is a context
     * menu group id (1, 2 or 3) and doubles as the permission request code; -1 in either field
     * means nothing is pending, and each end of the flow resets both to -1.
     */
    private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
    
	/**
	 * Set only when onToolbarSwatchReady gets a primary color other than -1, and painted as the
	 * background of the music control bar.
	 */
	private int toolbarColor;

	private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so pressing shuffle or repeat several times in a row swaps
     * the text of the shown toast instead of queueing one toast per press.
     */
    private Toast toast = null;
    
    /**
     * Both start as the same translucent white and are replaced by applyColors from the toolbar
     * theme or swatch. activeColor tints controls that are on; inactiveColor shades the shuffle
     * and repeat icons while their mode is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

	private CacheSession cacheSession;
    
    // service connections
    private boolean bindRequested = false;
    
    // audio player service
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered: onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and nulls the field, so registrations
     * stay paired across start and stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
     * onStart or playTrack calls bindService; together they keep onStart from binding twice while
     * a connection is still pending, and either one makes onStop unbind.
     */
    private boolean serviceBound = false;
    /**
     * Filled in onServiceConnected and kept after onServiceDisconnected; only onDestroy clears it,
     * so a non-null value does not prove the binding is live.
     */
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    // audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Taken from the boolean bindService returns in onStart, set again on connect and cleared on
     * disconnect or unbind; onStop unbinds the cache service only while it is true.
     */
    private boolean cacheBound;
 
    // is ringtone controls enabled?
    private boolean ringtoneEnabled = true;

	// is notification controls enabled?
    private boolean notificationEnabled = true;

    // is alarm controls enabled?
    private boolean alarmEnabled = true;
    
    /**
     * With false, onPlaylistItemContextMenu adds no share entry and the share group in
     * onContextItemSelected does nothing; shareMenu likewise decides whether onCreateOptionsMenu
     * keeps the toolbar share item or removes it.
     */
    private boolean shareEnabled = false;
    private boolean shareMenu = false;
    
    /**
     * The visibility the blink runnable applies on its next tick; the runnable flips it every
     * time, so the current time view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    // toggles the current time view on and off while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // UI views
    protected RecyclerView recyclerView;
    /**
     * Used by refreshList to scroll back to the saved "listIndex" and by savePreferences to read
     * the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The text last passed to setTrackTitle, kept even when no title view exists; it is saved in
	 * the instance state and compared with the no_track string to decide whether a stop or a
	 * broadcast may overwrite the title.
	 */
	private String statusText;
	
	/**
	 * The activity's own playlist; onServiceConnected may replace it with the service's instance
	 * when isSameAs matches, after which both act on one object.
	 */
	private Playlist playlist;

	/**
	 * playlistExpandable comes from Playlist.resourcesLoaded and selects loading through the
	 * playlist manager over building the list inline; refreshNeeded keeps the refresh menu item;
	 * refreshPending records a refresh started before that item existed, so onCreateOptionsMenu
	 * can start its animation later.
	 */
	private boolean playlistExpandable;
	private boolean refreshNeeded;
	private boolean refreshPending;
	private MenuItem refreshItem;
	/**
	 * When true, onServiceConnected or refreshList plays track 0; onCreate resets it to false and
	 * each consumer clears it after acting.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;

    /**
     * Looks the view up lazily and caches it; onStop and playTrack null the cache so the next call
     * finds the view again. statusText is stored before the null check, so the text survives even
     * when the layout has no title view yet.
     */
    private void setTrackTitle(String title) {
    	statusText = title;
        if (titleView == null) {
        	titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
        	titleView.setText(title);
        }
    }

    /**
     * Same lazy lookup and null guard as setTrackTitle; the view found here is also the one the
     * blink timer hides and shows.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
        	currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
        	currentTimeView.setText(time);
        }
    }
    
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
        	totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
        	totalTimeView.setText(time);
        }
    }
    
    /**
     * Exactly one of the two buttons ends up visible when both exist. For example, playing true
     * while the service plays another screen's playlist still shows play, because
     * isPlayingPlaylist returns false.
     */
    private void updatePlayPause(boolean playing) {
    	// the pause button is only shown while this playlist is playing
    	boolean show_stop = playing && isPlayingPlaylist();
    	
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	if (show_stop) {
        		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }

        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (show_stop) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
    }
    
    /**
     * Forces the time view visible after stopping the timer, so a track that stops or resumes
     * during the hidden phase of the blink is not left blank. Nothing happens until
     * currentTimeView has been looked up.
     */
    private void stopTitleBlink() {
    	if (blinkTimer != null && currentTimeView != null) {
    		blinkTimer.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Saves scroll position, player state and current track each time the activity leaves the
     * foreground, so refreshList can scroll back to the same row later.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	savePreferences();
    	configChanging = false;
    }
    
    /**
     * Order of preference is the saved "REPEAT_MODE" value, then the playlist, then the service,
     * then OFF. Because getString supplies OFF as default and Enum.valueOf never returns null (it
     * throws IllegalArgumentException for an unknown name), the fallbacks run only when
     * getSettings returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences settings = getSettings();
		Playlist.RepeatMode mode = null;
		if (settings != null) {
			mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
        
		if (mode == null) {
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
     * Pushes the mode to the service and the local playlist, updates the icon and stores the name
     * under "REPEAT_MODE" with commit, which writes synchronously. A null or empty msg, as the
     * options menu passes, changes the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
        	audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
        	playlist.repeatMode = mode;
        }
		updateRepeatIcon(mode);
		
		SharedPreferences settings = getSettings();
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
        		editor.putString("REPEAT_MODE", mode.name());
        		editor.commit();
        	}
        }
		
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
    }
    
    /**
     * Always yields "audio_event": "Audio" lowercased followed by the suffix.
     */
    private static String getEventName() {
        String className = "Audio";
        return className.toLowerCase() + "_event";
    }
    
    /**
     * Redraws the whole control bar from the service. Only when the service holds this activity's
     * playlist does it enable the seek bar, copy duration and position, and start the one-second
     * progress tick while playing; otherwise everything is reset to zero and the no_track title.
     * seekBar is looked up on every call because onStop clears it.
     */
    private void updatePlayer() {
       	seekBar = (SeekBar) findViewById(R.id.seekbar);
       	if (seekBar != null) {
	        if (audioService != null && isPlayingPlaylist()) {
		        seekBar.setEnabled(true);
	        	if (audioService.isPrepared()) {
		        	seekBar.setMax(audioService.getDuration());
		        	// Overwrites the title only when none is shown yet or it still shows the
		        	// no_track placeholder, so text delivered by a now-playing or error broadcast
		        	// is kept.
		        	if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
		        		setTrackTitle(audioService.getNowPlayingText());
		        	}
		        	int position = audioService.getPosition();
	        		String pos_text;
		        	// A position of -1 from the service is shown as progress 0 and "0:00" instead
		        	// of being passed to the seek bar; the duration below is treated the same way.
		        	if (position != -1) {
			        	seekBar.setProgress(position);
		        		pos_text = TimeFormatter.format(position);
		        	} else {
			        	seekBar.setProgress(0);
		        		pos_text = "0:00";
		        	}
		        	setCurrentTime(pos_text);
	
		        	int duration = audioService.getDuration();
		        	String dur_text;
		        	if (duration != -1) {
		        		dur_text = TimeFormatter.format(duration);
		        	} else {
		        		dur_text = "0:00";
		        	}
		        	setTotalTime(dur_text);
		        	
		            // Starts the self-rescheduling progressRunnable; it stops on its own once the
		            // service no longer reports playing.
		            if (audioService.isPlaying()) {
		            	seekBar.postDelayed(progressRunnable, 1000);
		            }
	        	} else {
	        		seekBar.setProgress(0);
	        	}
	            // The listener is replaced on every call. A user drag seeks the service only while
	            // it holds this playlist, but the current time label follows the thumb whenever a
	            // service is bound.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	                @Override
	                public void onProgressChanged(SeekBar _seekBar, int progress, boolean fromUser) {
	                	if (fromUser) {
	                		if (audioService != null) {
	                			if (isPlayingPlaylist()) {
	                				audioService.seekTo(progress);
	                			}
	                            setCurrentTime(TimeFormatter.format(progress));
	                		}
	                	}
	                }
	
	                @Override
	                public void onStartTrackingTouch(SeekBar _seekBar) {
	                }
	
	                @Override
	                public void onStopTrackingTouch(SeekBar _seekBar) {
	                }
	            });
	            updatePlayPause(audioService.isPlaying());
	        } else {
		        seekBar.setEnabled(false);
		        seekBar.setProgress(0);
		        updatePlayPause(false);
		        setCurrentTime("0:00");
		        setTotalTime("0:00");
		        setTrackTitle(getString(R.string.no_track));
		        stopTitleBlink();
	        	
	        	// The idle branch also redraws the rows, so highlights left from an earlier
	        	// playback state are cleared.
	        	RecyclerView.Adapter rvadapter = recyclerView.getAdapter();
	        	if (rvadapter != null) {
	        		rvadapter.notifyDataSetChanged();
	        	}
	        }
       	}
    }
    
    /**
     * True only when the service's playlist isSameAs this activity's playlist; the receiver, seek
     * handling and the previous and next buttons use it to tell whether the service is playing
     * this list rather than another.
     */
    private boolean isPlayingPlaylist() {
    	boolean ok = false;
    	if (audioService != null && playlist != null) {
    		Playlist svc_playlist = audioService.getPlaylist();
        	if (playlist.isSameAs(svc_playlist)) {
        		ok = true;
        	}
    	}
    	return ok;
    }
    
    /**
     * Created while the activity is constructed on the main thread; track-info callbacks and
     * dialog failures post their UI work back to that thread through it.
     */
    private final Handler handler = new Handler();

    /** Update timer of the progress bar */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            
            // Each tick copies the service position into the seek bar and label, then posts itself
            // one second later only while the service reports playing, so pausing or stopping ends
            // the chain until updatePlayer starts it again. With seekBar cleared by onStop the
            // tick does nothing and is not reposted.
            if (audioService != null) {
            	if (seekBar != null) {
		            int position = audioService.getPosition();
		            String pos_text;
		            if (position != -1) {
			            seekBar.setProgress(position);
		            	pos_text = TimeFormatter.format(position);
		            } else {
			            seekBar.setProgress(0);
		            	pos_text = "0:00";
		            }
		            setCurrentTime(pos_text);
		
		            if (audioService.isPlaying()) {
		                seekBar.postDelayed(this, 1000);
		            }
	            }
            }
        }
    };


    /**
     * Handles the state, position, now-playing, track and error broadcasts that onStart registers
     * it for.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	/*
    	 * (non-Javadoc)
    	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
    	 */
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();

    		// Broadcasts about a playlist owned by another screen are dropped whole, so this bar
    		// does not show another list's progress.
    		if (!isPlayingPlaylist()) {
        		return;
        	}
        	
        	if ("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED".equals(action)) {
        		String stateString = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.STATE");
        		intent.getIntExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
        		// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
        		// anything else, null included.
        		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        		switch (state) {
    			// Preparing already shows the pause button, ends the blink and resets the
    			// position, so the bar reacts before audio starts.
    			case Preparing:
    			{
	            	if (audioService != null) {
    	            	setTrackTitle(audioService.getNowPlayingText());
	            	}
					updatePlayPause(true);
					stopTitleBlink();
	            	if (seekBar != null) {
			        	seekBar.setProgress(0);
	            	}
		        	setCurrentTime("0:00");
					break;
    			}
    			case Stopped:
    			{
    				// seekBar may be null here after onStop or before updatePlayer ran, so it is
    				// looked up again before being reset.
    				if (seekBar == null) {
    					seekBar = (SeekBar) findViewById(R.id.seekbar);
    				}
    				if (seekBar != null) {
			        	seekBar.setProgress(0);
    				}
		        	setCurrentTime("0:00");
					updatePlayPause(false);
					stopTitleBlink();
					// The title is blanked on stop unless it already shows the no_track
					// placeholder, which stays.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
    			}
    			case Playing:
    			{
					// updatePlayer refreshes duration, title and position and restarts the
					// progress tick for the new playback.
					updatePlayer();
					updatePlayPause(true);
					stopTitleBlink();
					break;
    			}
    			case Paused:
    			{
					updatePlayPause(false);
					// Paused shows the play button and starts blinking the current time;
					// Preparing, Stopped and Playing each call stopTitleBlink to end the blink.
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
    			}
	    		default:
	    			break;
    			}
	        	// After any state change the rows are redrawn so each can show its track's state.
	        	RecyclerView.Adapter rvadapter = recyclerView.getAdapter();
	        	if (rvadapter != null) {
	        		rvadapter.notifyDataSetChanged();
	        	}
        	} else if ("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED".equals(action)) {
        		if (seekBar != null) {
        			int seekPosition = intent.getIntExtra("com.mivorio.dev821064.app954568.extra.SEEK_POSITION", 0);
        			seekBar.setProgress(seekPosition);
        			setCurrentTime(TimeFormatter.format(seekPosition));
        		}
        	} else if ("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	String nowPlayingText = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT");
	        	// Empty text falls back to no_track. Non-empty text arriving while the service is
	        	// stopped becomes "" when a real title is shown, matching the blank title the
	        	// Stopped case leaves.
	        	if (nowPlayingText == null || nowPlayingText.length() == 0) {
	        		nowPlayingText = getString(R.string.no_track);
	        	} else {
	            	if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
	    				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	    					nowPlayingText = "";
	    				}
	            	}
	        	}
	        	setTrackTitle(nowPlayingText);
        	} else if ("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED".equals(action)) {
        	} else if ("com.mivorio.dev821064.app954568.broadcast.ERROR".equals(action)) {
        		// A non-null error message replaces the title; a null message leaves it as it is.
        		String errorMessage = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");
        		if (errorMessage != null) {
    	        	setTrackTitle(errorMessage);
        		}
        	}
    	}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
    	/*
    	 * (non-Javadoc)
    	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
    	 */
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		if ("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET".equals(action)) {
    		} else if ("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR".equals(action)) {
    		}
    	}
    }
    
    /**
     * Reacts to the playlist manager's load, expand, save and error results; load and expand both
     * replace the playlist field with the manager's current playlist and push it to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	/*
    	 * (non-Javadoc)
    	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
    	 */
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();

    		if ("com.mivorio.dev821064.app954568.Audio515850.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			// Computed before the playlist field is replaced, so it compares the service with
    			// the list shown until now: true when the service holds no playlist or the same
    			// one, which lets the new list be handed over at once below.
    			boolean equalOk = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
    			
        		// The saved shuffle and repeat modes override whatever the loaded list carried, so
        		// the user's choice survives reloads.
        		Playlist.RepeatMode mode = getRepeatMode();
        		Playlist.ShuffleMode shuffle = getShuffleMode();
        		Playlist list = Audio515850_PlaylistManager.getCurrentPlaylist();
    	    	if (list != null) {
	    	    	playlist = list;
	    	    	playlist.repeatMode = mode;
	    	    	playlist.shuffleMode = shuffle;
	    	    	
	    	    	// syncServicePlaylist selects the service's current track in the new list
	    	    	// before refreshList rebinds the adapter; when equalOk, setPlaylist below
	    	    	// repeats the handover after the save is queued.
	    	    	syncServicePlaylist(playlist);
    		        refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
	    	    	
    	        	// Saving right after a load rewrites the playlist file through the manager
    	        	// with the modes just applied.
    	        	savePlaylist();
    	        	if (equalOk) {
    	        		audioService.setPlaylist(playlist);
    	        		audioService.resumePosition = 0;
    	    		}

    	        	updatePlayer();
    	        	
					// If the service is paused on this list when the load finishes, the time
					// display resumes blinking, as it does in onServiceConnected.
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
    	    	}
    		} else if ("com.mivorio.dev821064.app954568.Audio515850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// When the manager could not load the saved file, the list is rebuilt from the
    			// resource arrays by expansion, which also asks the manager to save the result.
    			expandPlaylist();
    		} else if ("com.mivorio.dev821064.app954568.Audio515850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			// Same handover as a load, except no save follows (the expand request already asks
    			// the manager to save) and updatePlayer is not called; the refresh animation stops
    			// even when no list came back.
    			boolean equalOk = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
    			
        		Playlist.RepeatMode mode = getRepeatMode();
        		Playlist.ShuffleMode shuffle = getShuffleMode();
        		Playlist list = Audio515850_PlaylistManager.getCurrentPlaylist();
    			
    	    	if (list != null) {
	    	    	playlist = list;
	    	    	playlist.repeatMode = mode;
	    	    	playlist.shuffleMode = shuffle;
	    	    	
	    	    	syncServicePlaylist(playlist);
    		        refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
	    	    	
    	        	if (equalOk) {
    	        		audioService.setPlaylist(playlist);
    	        		audioService.resumePosition = 0;
    	    		}
    	    	}
				stopRefresh();
    		} else if ("com.mivorio.dev821064.app954568.Audio515850.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    		} else if ("com.mivorio.dev821064.app954568.Audio515850.PlaylistManager.broadcast.ERROR".equals(action)) {
    			// Only ERROR_EXPANDING has an effect here, stopping the refresh animation; a
    			// missing status extra leaves everything unchanged, and a name that is not a
    			// PlaylistStatus constant makes valueOf throw.
    			String statusString = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS");
    			if (statusString != null) {
    				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
    				switch (status) {
    				case ERROR_EXPANDING:
    					stopRefresh();
    					break;
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					default:
						break;
    				}
    			}
    		}
    	}
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	/*
    	 * (non-Javadoc)
    	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
    	 */
    	@Override
    	public void onReceive(Context context, Intent intent) {
    	}
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist list) {
    	// When the service holds a playlist that is neither isEqualTo the playlist field nor
    	// isSameAs list, nothing is handed over. When it isEqualTo the field, index resolution is
    	// skipped; otherwise the service's current track is located in list. For example, if the
    	// service plays item X but its list's current index points elsewhere, X is searched in
    	// list by item, then by url, and if found at 2, list.setCurrentIndex(2) selects it.
    	if ((audioService != null) && (list != null)) {
        	Playlist curPlaylist = audioService.getPlaylist();
        	if (curPlaylist != null) {
	        	Playlist.refreshState();
        		if (!curPlaylist.isEqualTo(playlist)) {
	        		if (!curPlaylist.isSameAs(list)) {
	        			return;
	        		}
    	    		int trackIndex = curPlaylist.getCurrentIndex();
    	        	// An index of -1, or a current item that differs from the service's current
    	        	// item, means the index cannot be trusted; with no current item at all the
    	        	// index stays -1, and isValidIndex below then leaves list unchanged.
    	        	if (trackIndex == -1 || !AudioItem.areSame(curPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
    	        		AudioItem track = audioService.getCurrentItem();
    	        		if (track != null) {
    		        		trackIndex = list.indexOf(track);
    		        		if (trackIndex == -1) {
    		        			trackIndex = list.indexOfUrl(track.url);
    		        		}
    	        		} else {
    	        			trackIndex = -1;
    	        		}
    	        	}
		        	if (list.isValidIndex(trackIndex)) {
		        		list.setCurrentIndex(trackIndex);
		        	}
    	        }
        		// The list takes over the service's playback state, which savePreferences later
        		// stores under "playerState".
        		list.playerState = audioService.getPlaybackState();
        	}
    		// resumePosition is reset to 0 on this handover, as on every other place this class
    		// hands a playlist to the service.
    		audioService.setPlaylist(list);
    		audioService.resumePosition = 0;
    	}
    }

	/**
	 * Preferences file holding "REPEAT_MODE" and "PLAYLIST_MODE"; it is separate from
	 * getPreferences(0), which holds the scroll index, player state and current track.
	 */
	private SharedPreferences getSettings() {
		return getSharedPreferences("com.mivorio.dev821064.app954568.AudioActivity", MODE_PRIVATE);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Audio";
    }
    
    /**
     * Title reported to analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio515850_activity_title);
    }

    /**
     * Parent screen class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isDetailActivity() {
    	return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }

    @Override
	protected boolean getHandleCustomWindowColor() {
    	return false;
	}    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Each start re-reads the player type, binds both services unless bound or pending, registers
     * the three local receivers and draws the control bar; on a first start audioService is still
     * null at that point, so the bar shows the idle state until the connection arrives.
     */
    @Override
    protected void onStart() {
    	super.onStart();
        
    	playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !bindRequested) {
        	bindRequested = true;
            // The START action and player type 0 travel in the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running yet.
            Intent audioIntent = new Intent("com.mivorio.dev821064.app954568.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside, so the cache actions of the row menu reach it.
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, leaving cacheBound false
            // so onStop does not try to unbind it.
            cacheBound = bindService(new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED");
        	filter.addAction("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED");
        	filter.addAction("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED");
        	filter.addAction("com.mivorio.dev821064.app954568.broadcast.ERROR");
        	// An intent matches a filter only if every category it carries is listed there, so
        	// adding CATEGORY_DEFAULT lets broadcasts that carry that category still reach the
        	// receiver.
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
        
        // All five playlist manager result actions go to one receiver, which sorts them by action.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.Audio515850.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515850.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.mivorio.dev821064.app954568.Audio515850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.mivorio.dev821064.app954568.Audio515850.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
            	broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    	
        // On a restart the old audioService reference is still set, so the bar can show the
        // service's state before the new connection calls back.
        updatePlayer();
    }
    
    /**
     * Teardown mirrors onStart: the playlist is saved unless the manager is already saving, the
     * cache sync task is cancelled, both services are unbound, the receivers are unregistered and
     * the blink stopped, so no callback reaches these views while the activity is hidden.
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	// Only lists that go through the playlist manager are saved here; lists built inline from
    	// resources are rebuilt in onCreate.
    	if (playlistExpandable && !Audio515850_PlaylistManager.isSaving(this)) {
    		savePlaylist();
    	}
        
        if (syncTask != null) {
        	syncTask.cancel(true);
        	syncTask = null;
        }
        
        // bindRequested alone also triggers unbinding, because a binding made with bindService
        // stays registered with the system until unbindService, even if onServiceConnected has not
        // run yet.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        
        stopTitleBlink();
        
        // Clearing the cached views makes setTrackTitle and the Stopped case look them up again on
        // the next start.
        titleView = null;
    	seekBar = null;
    	
    	stopRefresh();
    }
    
	/*
     * Connect to the AudioService
     */
    private ServiceConnection playerConnection = new ServiceConnection(){
        // On connect the binder yields the service, the bar is redrawn and the blink resumes if
        // the service is paused on this list. Then the playlists are reconciled: a service with no
        // or an empty playlist receives this activity's list; a service already holding the same
        // list gives its instance to the activity and the adapter. Finally a track requested by
        // the launching intent, or a pending auto-play, is played once.
        @Override
		public void onServiceConnected(ComponentName name, IBinder service) {
        	ServiceBinder binder = (ServiceBinder) service;
        	audioService = (AudioService) binder.reference.get(); // get service
            serviceBound = true;

	        updatePlayer();
            
	        if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

	        if (playlist != null && audioService != null) {
	    		Playlist svc_playlist = audioService.getPlaylist();
		        if (svc_playlist == null || svc_playlist.size() == 0) {
		        	audioService.setPlaylist(playlist);
	        		audioService.resumePosition = 0;
		        	// setContinuePlayback(false) accompanies this handover, as it does in
		        	// playTrack and the pause, stop and play-from-start menu actions.
		        	audioService.setContinuePlayback(false);
		        } else {
		        	if (playlist.isSameAs(svc_playlist)) {
		    			playlist = svc_playlist;
		    			
			        	audioService.resumePosition = 0;
			        	audioService.setContinuePlayback(false);
			        	
			        	RecyclerView.Adapter rvadapter = recyclerView.getAdapter();
			        	if (rvadapter != null) {
			                ((PlaylistAdapter) rvadapter).setPlaylist(svc_playlist);
			        	}
		        	}
		        }
	        	// autoPlayTrack is consumed here when refreshList has not already used it;
	        	// resetting it to -1 keeps the same track from being started twice.
	        	if (autoPlayTrack >= 0) {
	        		playTrack(autoPlayTrack);
	        		autoPlayTrack = -1;
	        		pendingAutoPlay = false;
	        	} else if (pendingAutoPlay) {
	        		playTrack(0);
	        		pendingAutoPlay = false;
	        	}
	        }
	        
	        updateShuffleIcon(getShuffleMode());
	        updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
		public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    
    /**
     * Marks the position as current, hands the playlist to the service and starts it with the play
     * action and TRACK_INDEX. The item is read through the adapter, so when the adapter returns
     * null for the position nothing starts; without a service nothing starts either, since the
     * intent is built from audioService.
     */
    private void playTrack(int position) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(position);
    	}
    	
        RecyclerView.Adapter rvadapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (rvadapter != null) {
            item = (AudioItem) ((PlaylistAdapter) rvadapter).getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
        		audioService.setPlaylist(playlist);
        		audioService.resumePosition = 0;
            	audioService.setContinuePlayback(false);
            	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            	intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", position);
            	// Start the service in order to start playback
                startService(intent);
                
                // Clearing titleView makes the next setTrackTitle look the view up again.
                titleView = null;

                // The intent that started playback doubles as the bind intent when no connection
                // exists; with a connection the bar is redrawn at once.
                if (!serviceBound) {
                	bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                	updatePlayer();
                }
            }
        }
    }
    
    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, telephony for ringtones; each failure shows a long toast and stops. Otherwise
     * SetRingtoneService is started with the item, the playlist's audio folder and the
     * RingtoneManager type; SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
     * actions.
     */
    private void setAsTrack(int position, int ringtoneType) {
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    	if (playlist != null) {
		    	AudioItem track = null;
		    	if (playlist.isValidIndex(position)) {
		    		track = playlist.getItem(position);
		    	}
		    	if (track != null) {
		    		if (track.type.isLiveStream()) {
		    			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG).show();
				    	return;
		    		}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				    	return;
					}
					
			    	Intent intent = new Intent(this, SetRingtoneService.class);
			    	intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_ITEM", track);
			    	intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
			    	intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			    	startService(intent);
		    	} else {
		    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    	}
	    	} else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * and setAsTrack, its only caller, passes TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSetAsLabel(int setType) {
    	int labelId;
    	switch (setType) {
    	case RingtoneManager.TYPE_RINGTONE:
    		labelId = R.string.ringtone;
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		labelId = R.string.notification_sound;
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		labelId = R.string.alarm_sound;
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + setType);
    	}
    	return getString(labelId);
    }

    /**
     * Each entry uses the row position as its item id and a group id as its action, which
     * onContextItemSelected decodes. This menu adds the info, ringtone, notification, alarm and
     * share entries as their flags allow; the ringtone entry also needs a device that reports a
     * phone type, and nothing is added for an invalid position.
     */
    @Override
	public void onPlaylistItemContextMenu(ContextMenu menu, int position) {
    	if (playlist != null && playlist.isValidIndex(position)) {
    		AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(_trackInfoGroupId, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// We can only set ringtones if the device is telephony enabled
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(_ringtoneGroupId, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(_notificationGroupId, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(_alarmGroupId, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(_shareGroupId, position, Menu.NONE, R.string.audio_context_menu_share);
			}
    	}
	}
    
    /**
     * Null and empty messages are ignored; the toast is created once with empty text and reused
     * for later messages.
     */
    private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
     * Binds the playlist to the RecyclerView, creating the adapter the first time, and scrolls
     * back to the saved "listIndex" (default 0). A pending auto-play then runs only if the service
     * is stopped, or paused on a different list; for example, with autoPlayTrack 3 and the service
     * paused on this same list, nothing plays and autoPlayTrack still becomes -1. Without a
     * service or playlist the request waits for onServiceConnected.
     */
    private void refreshList() {    		
    	if (recyclerView == null) {
    		return;
    	}
    	
        RecyclerView.Adapter rvadapter = recyclerView.getAdapter();
        if (rvadapter == null) {
	        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515850));
        } else {
        	PlaylistAdapter adapter = (PlaylistAdapter) rvadapter;
	        if (adapter != null) {
	        	adapter.setPlaylist(playlist);
	        }
        }

        // restore list position
    	SharedPreferences settings = getPreferences(0);
    	if (settings != null) {
	    	int index = settings.getInt("listIndex", 0);
	    	if (layoutManager != null) {
	    		layoutManager.scrollToPosition(index);
	    	}
    	}
    	
    	if (playlist != null && audioService != null) {
    		if (autoPlayTrack >= 0) {
    			boolean equalOk = playlist.isSameAs(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !equalOk)) {
					playTrack(autoPlayTrack);
    			}
				autoPlayTrack = -1;
    		} else if (pendingAutoPlay) {
    			boolean equalOk = playlist.isSameAs(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !equalOk)) {
					playTrack(0);
    			}
    		} else {
    			// With nothing pending the method returns before pendingAutoPlay is cleared.
    			return;
    		}
			pendingAutoPlay = false;
    	}
    }

    
    /**
     * -1 means no track to play; onCreate fills it from the "AutoPlayTrack" intent extra only on a
     * fresh creation, and refreshList or onServiceConnected reset it after use.
     */
    private int autoPlayTrack = -1;

	/*
	 * (non-Javadoc)
	 * @see com.mivorio.dev821064.app954568.MivorioActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order is broadcast manager, toolbar title, control bar inflation and click wiring,
		// list view, restored state, launch intent, then the playlist itself; the playlist step
		// relies on the flags restored just before it.
		super.onCreate(savedInstanceState);
		
		// Must be set before onStart, which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio515850_activity_title);
			
        // find the view
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is inflated from the stub; setInflatedId(View.NO_ID) keeps the ids the
        // inflated layout declares instead of overriding them.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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
        
        // set up the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change the view's own size, so it can
        // skip re-measuring itself on each notify.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
                
        if (appTitleId == -1) {
        	appTitleId = AppInfo.getAppNameResId(this);
        }
        
        boolean createdTask = false;
        // Restores the dialog, title and refresh flags written by onSaveInstanceState; the keys
        // must match those there, including "LastBad7Html".
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	
        	gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	// A non-null item means a track-info fetch was under way when the activity was
        	// destroyed; it also forces a fresh playlist load below.
        	createdTask = gettingTrackInfo != null;

        	trackTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackYear = savedInstanceState.getString("TrackInfoYear");
        	trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackDescription = savedInstanceState.getString("TrackInfoDescription");
        	infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
        	
        	refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Read only when not recreating, so a rotation does not start the requested track
            // again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1 /* DEFAULT_VALUE */);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        pendingAutoPlay = false;
        
        // When the manager is not already loading, resourcesLoaded decides the path: expandable
        // lists are loaded from the saved file through the manager, others are built here from the
        // resource arrays and shown at once.
        if (!Audio515850_PlaylistManager.isLoading(this)) {
        	playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio515850_track_types, R.array.Audio515850_track_files);
    		if (playlistExpandable) {
    			refreshNeeded = true;
        		
    			// The saved file is accepted for up to 86,400,000 ms (24 × 60 × 60 × 1000, one
    			// day); while the info dialog is showing or a fetch was under way, 0 is passed
    			// instead.
    			long maxAge = (!showingTrackInfo && !createdTask) ? 24 * 60 * 60 * 1000 /* 1 day */ : 0;
    			loadPlaylist(maxAge);
    		} else {
		        // Show playlist now
            	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            	// Prefix, source, modes and owner class match what expandPlaylist sets, so both
            	// paths describe the same list.
            	expander.prefix = "Audio515850/playlist_954568_821064_515850";
            	expander = expander.fromResources(this, R.array.Audio515850_track_files, R.array.Audio515850_track_titles, R.array.Audio515850_track_descriptions, R.array.Audio515850_track_types);
            	expander.source = Playlist.PlaylistSource.AUTOMATIC;
            	expander.shuffleMode = getShuffleMode();
            	expander.repeatMode = getRepeatMode();
        		expander.ownerClassName = getClass().getName();
        		playlist = expander.build();
        		refreshList();
    		}
        } else {
        	// If the manager is already loading, no new request is sent; a fresh creation
        	// recomputes the expandable flags, and a running expansion starts the refresh
        	// animation.
        	if (savedInstanceState == null) {
        		refreshNeeded = playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio515850_track_types, R.array.Audio515850_track_files);
        	}
    		if (Audio515850_PlaylistManager.isExpanding(this)) {
    			startRefresh();
    		}
        }
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			int curRotation = display.getRotation();
			rotation = curRotation;
		}

		// -1 makes applyColors derive the accent from the toolbar theme; onToolbarSwatchReady
		// repaints later with a swatch color.
		applyColors(-1);
	}
	
	/**
	 * Group ids tell onContextItemSelected which row action was picked. Ringtone and notification
	 * reuse RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION (1 and 2) while the alarm group is
	 * 3, not TYPE_ALARM; requestSetAs and onRequestPermissionsResult translate each to its
	 * RingtoneManager type, and these three also serve as permission request codes.
	 */
	private final int _trackInfoGroupId = 6;
	private final int _ringtoneGroupId = RingtoneManager.TYPE_RINGTONE;
	private final int _notificationGroupId = RingtoneManager.TYPE_NOTIFICATION;
	private final int _alarmGroupId = 3;
	private final int _shareGroupId = 4;
	private final int _playAndDownloadToCacheGroupId = 11;
	private final int _downloadToCacheGroupId = 12;
	private final int _removeFromCacheGroupId = 13;
	private final int _playGroupId = 14;
	private final int _playFromPositionGroupId = 15;
	private final int _pauseGroupId = 16;
	private final int _stopGroupId = 17;
	private final int _playFromStartGroupId = 18;
	private final int _deleteGroupId = 19;
    
    @Override
	public void onPlaylistItemClick(int position) {
    	// A negative position is ignored; any other goes straight to playTrack.
    	if (position < 0) {
    		return; // list is invalid
    	}
    	
    	playTrack(position);
   	    getEventName();
   	    getActivityTitleForAnalytics();
    }
    
    /**
     * @return the shuffle mode read from preferences, or else from the playlist or the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode, with key "PLAYLIST_MODE" and default SEQUENTIAL; a stored
		// name that is not a ShuffleMode constant makes valueOf throw, and the playlist, service
		// and SEQUENTIAL fallbacks run only when getSettings returns null.
		SharedPreferences settings = getSettings();
		Playlist.ShuffleMode mode = null;
		if (settings != null) {
			mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
        
		if (mode == null) {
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
	 * Stores the first fully visible row under "listIndex", using 0 when RecyclerView.NO_POSITION
	 * comes back (for example while no row is fully visible), plus the playlist's player state
	 * name and current index, all in getPreferences(0). Nothing is saved before the layout manager
	 * exists.
	 */
	private void savePreferences() {
        if (layoutManager != null) {
        	int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
        	
	        SharedPreferences settings = getPreferences(0);
	        if (settings != null) {
	        	SharedPreferences.Editor editor = settings.edit();
	        	if (editor != null) {
	        		editor.putInt("listIndex", position);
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
     * From API 23, writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; on older versions writing counts as allowed.
     */
    private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
 			return Settings.System.canWrite(this);
		}
		return true;
    }
    
    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a
     * device without it.
     */
    private boolean hasTelephony() {
    	TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. A bare playlist
     * carrying prefix, source, modes and owner class is set as the manager's current playlist
     * first, and the intent names the resource ids, the file to write and SAVE_AFTER_EXPANDING;
     * PlaylistManagerReceiver handles PLAYLIST_EXPANDED and ERROR. The refresh animation starts
     * right away.
     */
    private void expandPlaylist() {
    	Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515850.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio515850_PlaylistManager.class);
    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	expander.prefix = "Audio515850/playlist_954568_821064_515850";
    	expander.source = Playlist.PlaylistSource.AUTOMATIC;
    	expander.shuffleMode = getShuffleMode();
    	expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio515850_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515850_track_files);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515850_track_titles);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515850_track_descriptions);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515850_track_types);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515850_playlist.json");
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefresh();
    }
	
	/**
	 * The manager saves its current playlist, so this one is set there before the SAVE request
	 * goes out; the file name matches the one loadPlaylist and expandPlaylist use.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515850.PlaylistManager.action.SAVE", null, this, Audio515850_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515850_playlist.json");
		Audio515850_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * With the refresh menu item present its action view expands now; otherwise refreshPending
	 * keeps the request until onCreateOptionsMenu finds the item.
	 */
	private void startRefresh() {
		if (refreshItem != null) {
	        android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	        refreshPending = false;
		} else {
			refreshPending = true;
		}
	}
	
	/**
	 * refreshPending is cleared even when the menu item is missing, so a later menu creation does
	 * not start the animation.
	 */
	private void stopRefresh() {
		if (refreshItem != null) {
	        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/** Fills in the track info and progress dialogs before they are shown. */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// DIALOG_TRACK_INFO fills the inflated info view: the title falls back to
		// track_has_no_title, and each of the artist, album, year, trackShoutcast and description
		// sections shows its heading, divider and text only when the value is non-empty, hiding
		// all three otherwise.
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && infoView != null) {
		        TextView textView = null;	
				View line = null;
				
				textView = (TextView) infoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
				}
				
				View header = infoView.findViewById(R.id.artist_heading);
				line = infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0){
					if (header != null) header.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else{
					if (header != null) header.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				
				header = infoView.findViewById(R.id.album_heading);
				line = infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (header != null) header.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else{
					if (header != null) header.setVisibility(View.GONE);					
					if (line != null) line.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				
				header = infoView.findViewById(R.id.year_heading);
				line = infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (header != null) header.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else{
					if (header != null) header.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				
				header = infoView.findViewById(R.id.shoutcast_heading);
				line = infoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (header != null) header.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else{
					if (header != null) header.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				header = infoView.findViewById(R.id.description_heading);
				line = infoView.findViewById(R.id.description_line);
				textView = (TextView) infoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (header != null) header.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted because the text has just changed and the
						// ScrollView has not laid it out yet; infoScrollY holds the offset saved
						// in onSaveInstanceState, or 0 for a new dialog.
						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
					        		scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				}
				else{
					if (header != null) header.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
			break;
		// Preparing the progress dialog starts the track-info fetch for gettingTrackInfo. Live
		// streams use TrackInfoFetchTask unless their url failed last, assets use AssetInfoTask on
		// an opened file descriptor, and other tracks use StreamInfoTask; each listener ends in
		// showTrackInfo, which removes this dialog.
		case _progressDialog: {
			final AudioItem track = gettingTrackInfo;
			if (track != null) {
				if (track.type.isLiveStream()) {
			    	// A stream whose url equals lastBadHtml is not fetched again; the empty info
			    	// is shown straight away.
			    	if (isNewBadHtml(track.url)) {
						gettingTrackInfo = track;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							private AudioItem trackItem = track;
							
							@Override
							public void onTrackInfoReady(TrackInfo2 result) {
				    			showTrackInfo(trackItem, result);
				    		}
							
							// A failed fetch shows the item's own data, as a null result does.
							@Override
							public void onTrackInfoFailed() {
				    			showTrackInfo(trackItem, null);
				    		}
						};
						TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(listener);
						infoTask = fetchTask;
				    	fetchTask.execute(new String[]{track.url});
					} else {
				    	showTrackInfo(track, TrackInfo2.empty());
					}
				} else {
					gettingTrackInfo = track;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						private AudioItem trackItem = track;
						
						@Override
						public void onTrackInfoReady(TrackInfo2 result) {
			    			showTrackInfo(trackItem, result);
			    		}
						
						// A failed read or fetch shows the item's own data, as a null result does.
						@Override
						public void onTrackInfoFailed() {
			    			showTrackInfo(trackItem, null);
			    		}
					};
					if (track.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try {
							String uriString = track.url;
							String assetPathString;
							// A missing or empty audio folder means the url is the asset path
							// itself; otherwise the two are joined, so folder "music" and url
							// "a.mp3" open "music/a.mp3".
							if ((playlist == null) || (playlist.audioFolder == null) || "".equals(playlist.audioFolder)) {
								assetPathString = uriString;
							} else {
								assetPathString = playlist.audioFolder + "/" + uriString;
							}
							AssetFileDescriptor fd = getAssets().openFd(assetPathString);
							// The descriptor is kept so the progress dialog's cancel listener can
							// close it.
							infoFd = fd;
					    	assetTask.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							// On a failed open, the task state is cleared, and removing the dialog
							// and showing empty info are posted to the handler, so they run after
							// this preparation returns.
							e.printStackTrace();
							
							infoTask = null;
							gettingTrackInfo = null;
							
							if (handler != null) {
								handler.post(new Runnable() {
					    			private AudioItem trackItem = track;

									@Override
									public void run() {
					            		removeDialog(_progressDialog);
					                	showTrackInfo(trackItem, TrackInfo2.empty());
									}
								});
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						infoTask = streamTask;
						streamTask.execute(new String[] {track.url});
					}
				}
			} else {
				// With no track to fetch, the dialog is removed through a post, which runs after
				// this preparation returns.
				if (handler != null) {
					handler.post(new Runnable()
					{
						@Override
						public void run() {
		            		removeDialog(_progressDialog);
						}
					});
				}
			}
			break;
		}
		default:
			break;
		}
	}

    /**
     * infoView is the inflated content of the info dialog, the track strings are what it shows,
     * gettingTrackInfo, infoTask and infoFd describe a fetch in flight, and lastBadHtml is the
     * last stream url whose fetch failed. All of them except infoView, infoTask and infoFd are
     * carried across recreation through the instance state.
     */
    private View infoView;
    boolean showingTrackInfo;
    volatile String lastBadHtml;
    String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	
	AudioItem gettingTrackInfo;
	TrackInfoTask infoTask;
	AssetFileDescriptor infoFd;
	
	/**
	 * True for any non-null url other than the one that failed last; a null url gives false.
	 */
	private boolean isNewBadHtml(String trackUrl) {
		return trackUrl != null && !trackUrl.equals(lastBadHtml);
	}
	
	/**
	 * Clears the fetch state at once on the calling thread, then posts the dialog work to the main
	 * thread. A result other than null and TrackInfo2.empty() (compared by identity) adds the song
	 * title and the online, listener and bitrate lines; for example title "Radio" with song "Tune"
	 * becomes "Radio", two line separators, then "Tune". Otherwise only the item's title and
	 * description are shown.
	 */
	private void showTrackInfo(AudioItem trackItem, TrackInfo2 result) {
		infoTask = null;
		infoFd = null;
		gettingTrackInfo = null;
		
		if (handler != null) {
			final AudioItem trackItem2 = trackItem;
			final TrackInfo2 info = result;
			handler.post(new Runnable() {
		        @Override
				public void run() {
	        		removeDialog(_progressDialog);
		            
		            String noInfo;
		            if (info != null && info != TrackInfo2.empty()) {
			        	String sep = System.getProperty("line.separator");
		        		trackTitle = info.getSongTitle().length() > 0 ? trackItem2.title + sep + sep + info.getSongTitle() : trackItem2.title;
		            	noInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            			noInfo += sep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            			noInfo += sep + getString(R.string.metadata_peak_listeners, info.peakListeners);
            			noInfo += sep + getString(R.string.metadata_max_listeners, info.maxListeners);
            			noInfo += sep + getString(R.string.metadata_bitrate, info.bitrate);
		            } else {
				    	trackTitle = trackItem2.title;
            			noInfo = "";
		            }
		            
		            trackArtist = "";
		            trackAlbum = "";
		            trackYear = "";
		            trackShoutcast = noInfo;
		            trackDescription = trackItem2.description;
		            infoScrollY = 0;
		            showingTrackInfo = true;
		            showDialog(DIALOG_TRACK_INFO);
		            // Only a null result, which both failure callbacks pass, on a live stream
		            // records its url as bad; an empty result leaves lastBadHtml unchanged.
		            if (info == null && trackItem2.type.isLiveStream() && isNewBadHtml(trackItem2.url)) {
		            	lastBadHtml = trackItem2.url;
		            }
		        }
		    });
		}
	}
	
	/**
	 * Dialog ids for showDialog and removeDialog; both dialog switches in this class branch on
	 * them.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	private static final int _progressDialog = 3;
	int infoScrollY;
	
	/**
	 * DIALOG_TRACK_INFO inflates a new infoView each time the dialog is created; its OK button and
	 * its cancel both clear showingTrackInfo, so the flag reflects whether the dialog is open when
	 * onSaveInstanceState stores it. The progress dialog is indeterminate and cancelable.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
			    .setTitle(R.string.audio_context_menu_track_info)
			    .setView(infoView)
			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			    {
					@Override
					public void onClick(DialogInterface dialog, int which) {
		        		showingTrackInfo = false;
					}
				})
			    .setOnCancelListener(new DialogInterface.OnCancelListener()
			    {
					@Override
					public void onCancel(DialogInterface dialog) {
		        		showingTrackInfo = false;
					}
				})
				.create();
		case _progressDialog:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
				public void onCancel(DialogInterface dialog) {
	            	// Cancelling stops the running task, closes an asset descriptor if one is open
	            	// and removes the dialog, so the next showDialog builds and prepares a new
	            	// one, which starts a fresh fetch. With no task running, cancel does nothing
	            	// further here.
	            	if (infoTask != null) {
	            		// if current task is processing, cancel it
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
	            		gettingTrackInfo = null;
	                	removeDialog(_progressDialog);
	            	}
	            }
	        });
			return dialog;
    	default:
    		return super.onCreateDialog(id);
    	}
	}
	
	private ServiceConnection cacheConnection = new ServiceConnection(){
        // On connect the cache service first selects "audio_cache.dat" and then merges the entries
        // of "Audio515850_cache.dat" into it; the order matters because the merge target is the
        // file selected first. Disconnecting clears cacheBound and cacheSession.
        @Override
		public void onServiceConnected(ComponentName name, IBinder service) {
        	ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.reference.get(); // get service
            cacheBound = true;
            
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio515850_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
	};
	
    /**
     * Request to set selected track as ringtone.
     * This will request the appropriate permissions, if necessary.
     * @param type request code: 1 ringtone, 2 notification sound, 3 alarm sound.
     * @param position track position
     */
    private void requestSetAs(int type, final int position) {
		// Records the request in the pending fields first. Without WRITE_EXTERNAL_STORAGE it asks
		// for the permission, showing an explanation dialog first when the platform says a
		// rationale is due; the answer arrives in onRequestPermissionsResult with type as request
		// code. With the permission, the group id is mapped to its RingtoneManager type,
		// setAsTrack runs at once and the pending fields are cleared.
		pendingRequestCode = type;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
				    	switch (which) {
				    	case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio515850.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
				    		break;
				    	case DialogInterface.BUTTON_NEGATIVE:
				    	default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
				    		break;
				    	}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
			case _ringtoneGroupId:
				setAsTrack(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case _notificationGroupId:
				setAsTrack(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case _alarmGroupId:
				setAsTrack(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;
    
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Marks a configuration change in progress; onPause clears the flag again.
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

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed lists are reconsidered on return: a stored status of EXPANDED
		// expands the list again and returns, and SAVED loads the saved file again with a one-day
		// age limit.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio515850_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000 /* 1 day */);
			}
		}
	}
	
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int rotation = -1;

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

    	// Every key written here is read back in onCreate under the same name; the scroll offset
    	// is taken from the info view only while the info dialog is showing.
    	if (gettingTrackInfo != null) {
    		outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    	}

    	outState.putString("LastBad7Html", lastBadHtml);

    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && infoView != null) {
    		View view = infoView.findViewById(R.id.scrollview);
    		if (view != null) {
        		infoScrollY = view.getScrollY();
        		outState.putInt("TrackInfoScrollY", infoScrollY);
    		}
    	}

    	outState.putString("TrackInfoTitle", trackTitle);
    	outState.putString("TrackInfoAlbum", trackAlbum);
    	outState.putString("TrackInfoArtist", trackArtist);
    	outState.putString("TrackInfoYear", trackYear);
    	outState.putString("TrackInfoShoutcast", trackShoutcast);
    	outState.putString("TrackInfoDescription", trackDescription);
    	outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    	outState.putBoolean("NeedRefreshAction", refreshNeeded);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
	}

	
    /**
     * Reconciles the cache entry of every track with the files on disk and with the player, off
     * the main thread. activity must be set before execute, because doInBackground reads the
     * activity's playlist and both services through it. It returns whether any entry changed, and
     * onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    	Audio515850 activity;
    	
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean listChanged = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
            	// saveCache gates the on-disk check: with auto caching off no file counts as
            	// present, so every downloaded entry is marked not downloaded. queueCache lets
            	// queued entries start downloading.
            	boolean saveCache = CacheSettings.isAutoCacheEnabled();
				boolean queueCache = CacheSettings.isFetchQueuedEnabled();
	    		if (activity.audioService != null) {
		    		// With the service on another list the current track is AudioItem.empty(), so
		    		// no row counts as the playing one.
		    		boolean validPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
		    		AudioItem track = validPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
		        	
		    		int trackCount = activity.playlist.size();
		        	for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
		    				break;
		    			}
		        		AudioItem item = activity.playlist.getItem(i);
		        		if (item == null) {
		        			continue;
		        		}
		        		String trackUri = item.url;
		    			boolean isTrack = item.isSameTrack(track);
		        		// Only tracked uris are examined. A downloaded entry whose file is missing
		        		// is reset to not downloaded; an entry in DOWNLOADED state without the
		        		// flag gets the flag when the file exists and NONE otherwise. For example,
		        		// with saveCache on and the file present the flag becomes true; with the
		        		// file deleted the state becomes NONE.
		        		if (activity.audioCacheService.isTracked(trackUri)) {
		            		CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
		            		if (cacheItem.downloaded) {
		            			boolean isPreloaded = false;
		                		if (saveCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
		                			File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
		                			if (file.exists()) {
				            			isPreloaded = true;
		                			}
		                		}
		    				    if (!isPreloaded) {
		    				    	activity.audioCacheService.setDownloaded(trackUri, false);
		    				    	listChanged = true;
		    				    }
		            		} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		            			boolean isPreloaded = false;
		                		if (saveCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
		                			File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
		                			if (file.exists()) {
				            			isPreloaded = true;
		                			}
		                		}
		    				    if (isPreloaded) {
		    				    	activity.audioCacheService.setDownloaded(trackUri, true);
		    				    } else {
		    				    	activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
		    				    }
		    				    listChanged = true;
		            		}
		            		CacheItem.CacheState state = cacheItem.state;
		        			// Queued entries start downloading only if cacheable and not a live
		        			// stream; PLAYING or STREAMING entries that are not the service's
		        			// current track on this list become STOPPED.
		        			if (queueCache && state == CacheItem.CacheState.QUEUED) {
		        				if (item.isCacheable() && !item.type.isLiveStream()) {
		        					activity.audioCacheService.download(item.url);
		        				}
		        			} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!validPlaylist || !isTrack)) {
		        				activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
		        				listChanged = true;
		        			}
		        		}
	
	                	// The current track's entry follows the player: STREAMING or PLAYING while
	                	// playing, PAUSED while paused; a stopped player leaves it as it is. This
	                	// runs for untracked uris too.
	                	if (isTrack && validPlaylist) {
	            			if (activity.audioService.isPlaying()) {
		            			if (activity.audioService.isStreaming()) {
		                    		activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
		            			} else {
		                    		activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
		            			}
	                    		listChanged = true;
	            			} else if (activity.audioService.isPaused()) {
	                    		activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
	                    		listChanged = true;
	            			}
	            		}
		        	} // for int i
	    		} else {
	    			// Audio service was not active
	        		int trackCount = activity.playlist.size();
	        		// Without the audio service only the downloaded-file checks run; play, pause
	        		// and queue states are left alone.
	        		for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
		    				break;
		    			}
	        			AudioItem item = activity.playlist.getItem(i);
	        			if (item != null) {
	        				String trackUri = item.url;
	        				
	                		if (activity.audioCacheService.isTracked(trackUri)) {
	                    		CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
	                		    if (cacheItem.downloaded) {
	                			    boolean isPreloaded = false;
	                		    	if (saveCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
	                		    		File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
	                		    		if (file.exists()) {
			                    			isPreloaded = true;
	                		    		}
	                		    	}
	            				    if (!isPreloaded) {
	            				    	activity.audioCacheService.setDownloaded(trackUri, false);
	            				    	listChanged = true;
	            				    }
	                		    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                			    boolean isPreloaded = false;
	                		    	if (saveCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
	                		    		File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
	                		    		if (file.exists()) {
			                    			isPreloaded = true;
	                		    		}
	                		    	}
	            				    if (isPreloaded) {
	            				    	activity.audioCacheService.setDownloaded(trackUri, true);
	            				    } else {
	            				    	activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
	            				    }
	            				    listChanged = true;
	                		    }
	                		}
	        			}
	    			} // for int i
	    		}
			} else if (activity.playlist != null) {
    			if (activity.audioCacheService != null) {
				}
			}
        	return new Boolean(listChanged);
		}
		
    	@Override
	    protected final void onCancelled() {
	    }
    	
		/**
		 * Rows are redrawn only when the task was not cancelled and some entry changed.
		 */
		@Override
	    protected final void onPostExecute(Boolean listChanged) {
	    	if (!isCancelled() && listChanged && activity.recyclerView != null) {
	    		RecyclerView.Adapter rvadapter = activity.recyclerView.getAdapter();
	    		if (rvadapter != null) {
	    			rvadapter.notifyDataSetChanged();
	    		}
	    	}
	    }

    }
    
	/**
	 * Cancels any track-info task and drops the fetch and service references before the superclass
	 * tears the activity down.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackInfo = null;
		
		audioService = null;
		super.onDestroy();
	}
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}
    
	/**
	 * A primary color of -1 leaves the bar background unchanged; the accent, -1 included, is
	 * passed to applyColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
	        
			LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
	        if (bar != null) {
		        bar.setBackgroundColor(toolbarColor);
	        }
		}
		applyColors(accentColor);
	}

    /**
     * With accentColor -1 the active color becomes the contrast color of the toolbar theme color,
     * or stays as it was when the theme attribute does not resolve. The inactive color blends the
     * theme color with the active one, or equals it without a theme. Playback buttons and the
     * title and time texts take the active color, shuffle and repeat the inactive one, until their
     * update methods recolor them.
     */
    private void applyColors(int accentColor) {
		if (accentColor == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				accentColor = ThemeUtils.contrastColor(ThemeUtils.getThemeColor(this, resId));
				activeColor = accentColor;
			}
		} else {
			this.activeColor = accentColor;
		}
		inactiveColor = activeColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, resId), activeColor);
		}
		
		ImageView bar = (ImageView) findViewById(R.id.play);
        if (bar != null) {
        	bar.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView bar2 = (ImageView) findViewById(R.id.pause);
        if (bar2 != null) {
        	bar2.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
        	tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
        	tv.setTextColor(activeColor);
        }

        bar = (ImageView) findViewById(R.id.prev);
        if (bar != null) {
        	bar.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        bar = (ImageView) findViewById(R.id.next);
        if (bar != null) {
        	bar.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        bar = (ImageView) findViewById(R.id.indicator_shuffle);
        if (bar != null) {
        	bar.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        bar = (ImageView) findViewById(R.id.indicator_repeat);
        if (bar != null) {
        	bar.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
        	tv.setTextColor(activeColor);
        }
	}
    
	/**
	 * Asks the playlist manager to load the named file with maxAge in milliseconds;
	 * PlaylistManagerReceiver handles PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED, which starts an
	 * expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515850.PlaylistManager.action.LOAD", null, this, Audio515850_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515850_playlist.json");
		intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/** Handles item selections */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the row position set by onPlaylistItemContextMenu; -1 marks an item that
		// is not a row action and goes to the superclass.
		int id = item.getItemId();
		
		final int position;
		if (id != -1) {
			position = id;
		} else {
			return super.onContextItemSelected(item);
		}
		
		Intent intent = null;
		
		switch (item.getGroupId()) {
		// Both branches set gettingTrackInfo and show the progress dialog; preparing that dialog
		// starts the fetch that fits the track type.
		case _trackInfoGroupId:
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					if (track.type.isLiveStream()) {
						gettingTrackInfo = track;
						
						showDialog(_progressDialog);
					} else {
						gettingTrackInfo = track;
						
						showDialog(_progressDialog);
					}
				}
			}
			break;
		case _ringtoneGroupId:
			if (!ringtoneEnabled) {
				break;
			} else {
				// Setting a sound first needs WRITE_SETTINGS: when it is missing the system
				// settings screen is requested and true is returned at once; otherwise
				// requestSetAs continues with the storage permission. Notification and alarm
				// follow the same pattern.
				boolean canGo = canWriteSettings();
				if (canGo) {
					requestSetAs(_ringtoneGroupId, position);
					break;
				} else {
					requestWriteSettings(_ringtoneGroupId, position);
					return true;
				}
			}
		case _notificationGroupId:
			if (!notificationEnabled) {
				break;
			} else {
				boolean canGo = canWriteSettings();
				if (canGo) {
					requestSetAs(_notificationGroupId, position);
					break;
				} else {
					requestWriteSettings(_notificationGroupId, position);
					return true;
				}
			}
		case _alarmGroupId:
			if (!alarmEnabled) {
				break;
			} else {
				boolean canGo = canWriteSettings();
				if (canGo) {
					requestSetAs(_alarmGroupId, position);
					break;
				} else {
					requestWriteSettings(_alarmGroupId, position);
					return true;
				}
			}
		case _shareGroupId:
			if (!shareEnabled) {
				break;
			} else {
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						// An empty now-playing text falls back to listening_to with the app name;
						// the text is sent with ACTION_SEND as plain text.
						String message = buildNowPlayingText(track);
						if (message.length() == 0) {
							message = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleId));
						}

				    	intent = new Intent(Intent.ACTION_SEND);
				    	intent.setType("text/plain");
					    intent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
				    	id = R.string.error_could_not_get_selected_item;
				    	Toast.makeText(this, id, Toast.LENGTH_LONG).show();
					}
				} else {
		    		id = R.string.error_no_playlist;
		    		Toast.makeText(this, id, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
				break;
			}
		case _playAndDownloadToCacheGroupId:
			if (playlist == null) {
				break;
			} else {
				AudioItem track = playlist.getItem(position);
				if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
					// Builds a play intent with track index, player type, playlist id, manager
					// prefix, title and a PendingIntent that reloads the saved playlist, wraps it
					// in a PendingIntent and gives it to the cache service along with the download
					// request as its autoplay intent. Each PendingIntent gets a fresh IdGenerator
					// request code so it does not match an earlier one.
					int requestCode = IdGenerator.next();
					
					Playlist currentPlaylist = this.playlist;
					String title = track.title;
					
			    	Intent intent2 = new Intent("com.mivorio.dev821064.app954568.audio.action.PLAY", null, this, AudioService.class);
			    	intent2.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", position);
		    		intent2.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
		    		if (currentPlaylist != null) {
		    			intent2.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_ID", currentPlaylist.id);
		    		}
		    		intent2.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX", Audio515850_PlaylistManager.getActionPrefix());
		    		if (title != null && ! title.isEmpty()) {
		    			intent2.putExtra("com.mivorio.dev821064.app954568.extra.TITLE", title);
		    		}
		    		Intent loadIntent = Audio515850_PlaylistManager.createLoadIntent(this, "Audio515850_playlist.json");
			    	intent2.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT", 
			    			PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0 /* flags */));
		    		
			    	PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent2, 0);
			    	if (playIntent != null) {
			    		// A bound cache service gets the call directly; otherwise the same request
			    		// is sent as a DOWNLOAD intent that starts the service.
			    		if (audioCacheService != null) {
	        				audioCacheService.download(track.url, false, true, playIntent);
			    		} else {
			    	    	Intent intent3 = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			        	    intent3.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", track.url);
			        	    intent3.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", true);
			        	    intent3.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT", playIntent);
			        	    startService(intent3);
			    		}
				        getEventName();
				        getActivityTitleForAnalytics();
			    	} else {
			    		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			    		return true;
			    	}
				}
			}
			break;
		case _downloadToCacheGroupId:
			if (playlist == null) {
				break;
			} else {
				AudioItem track = playlist.getItem(position);
				if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
					// Plain download: cacheable, non-live tracks only, with a direct call when
					// bound and a DOWNLOAD intent with AUTOPLAY false otherwise.
					if (audioCacheService != null) {
						audioCacheService.download(track.url);
					} else {
						Intent cacheServiceIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
		        	    cacheServiceIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", track.url);
		        	    cacheServiceIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);
		        	    startService(cacheServiceIntent);
					}
				}
			}
			break;
		case _removeFromCacheGroupId:
			if (playlist != null && audioCacheService != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					// Removing from the cache needs a bound cache service; otherwise nothing
					// happens.
					audioCacheService.cancelDownload(track.url);
				}
			}
			break;
		case _playGroupId:
		case _playFromPositionGroupId:
			playTrack(position);
	        getEventName();
	        getActivityTitleForAnalytics();
			break;
		case _pauseGroupId:
			if (audioService != null && playlist != null) {
	    		// Pause and stop act only when this list is the service's and the row is its
	    		// current index; other rows are ignored.
	    		boolean validPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (validPlaylist) {
		        	audioService.resumePosition = 0;
		        	audioService.setContinuePlayback(false);
					Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent2);
				}
			}
			break;
		case _stopGroupId:
			if (audioService != null && playlist != null) {
	    		boolean validPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (validPlaylist) {
		        	audioService.resumePosition = 0;
		        	audioService.setContinuePlayback(false);
					Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent2);
				}
			}
			break;
		case _playFromStartGroupId:
			if (audioService != null && playlist != null) {
	    		// On the playing row the service seeks to 0 and the stored progress for the item
	    		// key is reset; on any other row only the stored progress is reset. The rows are
	    		// redrawn when either happened.
	    		boolean validPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
	    		boolean changed = false;
				if (validPlaylist) {
		        	audioService.resumePosition = 0;
		        	audioService.setContinuePlayback(false);
		        	audioService.seekTo(0);	// start at beginning
		        	if (audioCacheService != null) {
		        		audioCacheService.setProgress(playlist.getItemKey(position), 0);
		        	}
		        	changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getItemKey(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter rvadapter = recyclerView.getAdapter();
					if (rvadapter != null) {
						rvadapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case _deleteGroupId:
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					if (audioCacheService != null) {
						// Deletes the cached copy directly when bound, otherwise through a DELETE
						// intent that starts the cache service.
						audioCacheService.deleteCache(track.url);
					} else {
						Intent cacheServiceIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
		        	    cacheServiceIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", track.url);
		        	    startService(cacheServiceIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
    }
    
    private String buildNowPlayingText(AudioItem track) {
    	// For example, title "Song" with album "Album" and artist "Band" gives "Song (Album,
    	// Band)". A link track then gets a space and its uri appended. With no title, the uri
    	// alone is used. A non-empty result is wrapped in the listening_to string; an empty one
    	// stays empty.
    	String streamOrTrackDescription = "";
    	if (track != null) {
			if (track.title != null && track.title.length() > 0) {
				String title = track.title;
				
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasAlbum || hasArtist || hasYear) {
					String more = title + " (";
					if (hasAlbum) {
						more += album;
						if (hasArtist) {
							more += ", " + artist;
						}
						if (hasYear) {
							more += ", " + year;
						}
					} else if (hasArtist) {
						more += artist;
						if (hasYear) {
							more += ", " + year;
						}
					} else if (hasYear) {
						more += year;
					}
					more += ")";
					title = more;
				}
				
				if (track.hasWebUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += track.url;
				}
				streamOrTrackDescription = title;
			} else if (track.url != null && track.url.length() > 0) {
				streamOrTrackDescription = track.url;
			}
    	}
    	String nowPlayingText = streamOrTrackDescription;
		nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
		
		return nowPlayingText;
    }
    
	@Override
	public void onClick(View v) {
        if (v == null) {
        	return;
        }

        // Play hands the whole playlist to the service and starts its current index (0 without a
        // playlist). Previous and next go through the service only while it plays this list;
        // otherwise they move the list's own cursor and redraw the rows without starting playback.
        int id = v.getId();
    	if (id == R.id.play) {
        	if (audioService != null) {
        		audioService.setPlaylist(playlist);
        		audioService.resumePosition = 0;
        		
	        	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        	intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	    		intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
	        	// Start the service in order to start playback
	            startService(intent);
                
	            getEventName();
	            getActivityTitleForAnalytics();
        	}
    	} else if (id == R.id.pause) {
        	if (audioService != null) {
        		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        		startService(intent);
        	}
    	} else if (id == R.id.stop) {
        	if (audioService != null) {
        		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        		startService(intent);
        	}
    	} else if (id == R.id.prev) {
	        if (isPlayingPlaylist()) {
	        	Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	        	startService(intent);
	        } else if (playlist != null) {
	    		playlist.previous();
	        	
		        RecyclerView.Adapter rvadapter = recyclerView.getAdapter();
		        if (rvadapter != null) {
		        	rvadapter.notifyDataSetChanged();
		        }
	        } else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
    	} else if (id == R.id.next) {
	        if (isPlayingPlaylist()) {
	        	Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	        	startService(intent);
	        } else if (playlist != null) {
	    		playlist.next(Playlist.AdvanceReason.MANUAL);
	        	
		        RecyclerView.Adapter rvadapter = recyclerView.getAdapter();
		        if (rvadapter != null) {
		        	rvadapter.notifyDataSetChanged();
		        }
	        } else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
    	} else if (id == R.id.indicator_shuffle) {
    		// Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
    		// ALL_TRACKS and back to OFF, each step with a toast.
    		if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    		} else {
    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    		}
    	} else if (id == R.id.indicator_repeat) {
    		Playlist.RepeatMode repeatMode = getRepeatMode();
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
    		default:
    			break;
    		}
    	}
	}

    /**
     * Updates the repeat mode icon.
     * @param mode The current repeat mode.
     */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// OFF and the default case show the plain repeat drawable shaded with inactiveColor;
		// ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain one, both ending with
		// the activeColor filter applied last.
		ImageView bar = (ImageView) findViewById(R.id.indicator_repeat);
        if (bar != null) {
    		int color;
    		switch (mode) {
    		case OFF:
    			bar.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			color = inactiveColor; // Shade the icon
    			break;
    		case ONE_TRACK:
    			bar.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
    			color = activeColor;
    			break;
    		case ALL_TRACKS:
    			bar.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			bar.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
    			color = activeColor;
    			break;
    		default:
    			bar.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			bar.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    			return;
    		}
			bar.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
	}
	
    /**
     * Updates the shuffle icon.
     * @param mode The shuffle mode.
     */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		// SEQUENTIAL resets the drawable and shades it with inactiveColor; SHUFFLE keeps the
		// current drawable and tints it with activeColor.
		ImageButton bar = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (bar != null) {
    		int color;
    		switch (mode) {
    		case SEQUENTIAL:
    			bar.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			color = inactiveColor; // Shade the icon
    			break;
    		case SHUFFLE:
    			color = activeColor;
    			break;
    		default:
    			bar.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			bar.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    			return;
    		}
			bar.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // The local list reshuffles every time SHUFFLE is chosen; the mode is then written to the
        // service's list, the icon and the "PLAYLIST_MODE" preference, and a toast appears only
        // for a non-empty msg. With no local playlist the service's list reshuffles whenever
        // SHUFFLE is chosen.
        if (playlist != null) {
        	playlist.shuffleMode = mode;
        	if (mode == Playlist.ShuffleMode.SHUFFLE) {
        		playlist.shuffle();
        	}
        }
        Playlist svc_playlist = audioService != null ? audioService.getPlaylist() : null;
        if (svc_playlist != null) {
        	svc_playlist.shuffleMode = mode;
        	if (mode == Playlist.ShuffleMode.SHUFFLE) {
        		boolean playlistChanged = playlist != null ? !svc_playlist.sharesOrderWith(playlist) : true; // only generate a new shuffle order if the playlist was changed
        		if (playlistChanged) {
	        		svc_playlist.shuffle();
        		}
        	}
        }
        updateShuffleIcon(mode);

        SharedPreferences settings = getSettings();
        if (settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
	        	editor.putString("PLAYLIST_MODE", mode.name());
	        	editor.commit();
	        }
        }
        
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
    
	/**
	 * Records the pending request, then asks through a dialog: OK opens the system write-settings
	 * screen for this package with request code controlWriteSettings, and cancel or dismissal
	 * clears the pending fields. The flow continues in onActivityResult.
	 */
	private void requestWriteSettings(int type, final int position) {
		pendingRequestCode = type;
		pendingTrackIndex = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		    	switch (which) {
		    	case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			    	intent.setData(Uri.parse("package:com.mivorio.dev821064.app954568"));
					startActivityForResult(intent, controlWriteSettings);
		    		break;
		    	case DialogInterface.BUTTON_NEGATIVE:
		    	default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
		    		break;
		    	}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	
	/**
	 * The same listener serves both buttons and tells them apart by which; dismissing by back or
	 * an outside touch goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
	    new android.support.v7.app.AlertDialog.Builder(this)
	        .setMessage(message)
	        .setPositiveButton(android.R.string.ok, listener)
	        .setNegativeButton(android.R.string.cancel, listener)
	        .setOnCancelListener(cancelListener)
	        .create()
	        .show();	
	}
	
    /**
     * Request code that onActivityResult matches for the return from the write-settings screen.
     */
    private static final int controlWriteSettings = 50;
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// On return from the write-settings screen the pending set-as request continues through
    	// requestSetAs only if writing is now allowed and both pending fields are set; otherwise
    	// they are cleared. Other request codes only reach the superclass.
    	boolean pending = false;
		switch (requestCode) {
		case controlWriteSettings:
			boolean canWriteSettings = canWriteSettings();
    		if (canWriteSettings) {
    			if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
    				pending = true;
    			}
    		} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
    		}
	        break;
		default:
			break;
		}
		if (pending) {
			requestSetAs(pendingRequestCode, pendingTrackIndex);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    // The request code is the group id requestSetAs used, so 1, 2 and 3 set ringtone,
	    // notification and alarm for pendingTrackIndex. An empty result array or a denial does
	    // nothing, and the pending fields are cleared after every result.
	    switch (requestCode) {
	        case _ringtoneGroupId: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setAsTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        case _notificationGroupId: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setAsTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        case _alarmGroupId: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setAsTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item stays only when shareMenu is set. The refresh item stays only when
		// refreshNeeded; keeping a reference to it lets startRefresh and stopRefresh animate it,
		// and a refresh requested earlier starts now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
	
		MenuItem item = null;
		if (shareMenu) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (item != null) {
	            	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            	item.setIcon(R.drawable.ic_share_black_24dp);
	            }
            }
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set the shuffle menu
    	MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        // The submenu items matching the saved shuffle and repeat modes are checked each time the
        // menu is prepared; an unexpected repeat mode checks the off item.
        if (shuffle != null) {
        	SubMenu shuffleMenu = shuffle.getSubMenu();
        	if (shuffleMenu != null) {
		        int selectedId;
		        Playlist.ShuffleMode shuffleMode = getShuffleMode();
		        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
		            selectedId = R.id.shuffle_mode_off;
		        } else {
		            selectedId = R.id.shuffle_mode_on;
		        }
		        MenuItem selectedShuffleMode = shuffleMenu.findItem(selectedId);
		        if (selectedShuffleMode != null) {
			        selectedShuffleMode.setChecked(true);
		        }
        	}
        }
        
        // set the repeat menu
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
        	SubMenu repeatMenu = repeat.getSubMenu();
        	if (repeatMenu != null) {
		        int selectedId;
		        Playlist.RepeatMode repeatMode = getRepeatMode();
		        switch (repeatMode) {
		        default:
		        case OFF:
           			selectedId = R.id.repeat_mode_off;
		        	break;
		        case ONE_TRACK:
		           	selectedId = R.id.repeat_mode_single;
		        	break;
		        case ALL_TRACKS:
		           	selectedId = R.id.repeat_mode_all;
		        	break;
		        }
		        MenuItem selectedRepeatMode = repeatMenu.findItem(selectedId);
		        if (selectedRepeatMode != null) {
		        	selectedRepeatMode.setChecked(true);
		        }
        	}
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		
		int id = item.getItemId();
		boolean handled = false;
		// Shuffle items always count as handled; repeat items only when a playlist exists, and
		// otherwise go on to the superclass. Refresh saves the scroll position and expands the
		// list again.
		switch (id) {
		case R.id.shuffle_mode_off:
    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		// Shuffle items are handled here, so the superclass does not receive them.
    		handled = true;
    		break;
		case R.id.shuffle_mode_on:
	    	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    		handled = true;
    		break;
		case R.id.repeat_mode_off:
    		if (playlist != null) {
	    		setRepeatMode(Playlist.RepeatMode.OFF, null);
	    		handled = true;
	    	} else {
	    		handled = false;
	    	}
    		break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    		handled = true;
	    	} else {
	    		handled = false;
	    	}
    		break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    		handled = true;
	    	} else {
	    		handled = false;
	    	}
    		break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		    break;
		case R.id.refresh:
			savePreferences();
			expandPlaylist();
    		handled = true;
	        getEventName();
	        getActivityTitleForAnalytics();
			break;
    	case R.id.stop:
    		if (audioService != null) {
    			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    			startService(stopIntent);
    		}
    		handled = true;
    		break;
		case R.id.share:
			{
				String message = "";
		    	// The share text prefers the service's now-playing text, skipping the no_track
		    	// placeholder, followed by a web url; without a prepared service it is built from
		    	// the list's current item. An empty result falls back to listening_to with the app
		    	// name.
		    	if (audioService != null && audioService.isPrepared()) {
		    		String trackTitle = audioService.getNowPlayingText();
		    		if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
	    				message = getString(R.string.listening_to, trackTitle);
		    		}
		    		
		    		AudioItem track = audioService.getCurrentItem();
		    		if (track != null && track.hasWebUrl()) {
		    			if (message.length() > 0) {
		    				message += " ";
		    			}
		    			message += track.url;
		    		}
		    	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem track = playlist.getCurrentItem();
					message = buildNowPlayingText(track);
		    	}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleId));
				}

		    	intent = new Intent(Intent.ACTION_SEND);
		    	intent.setType("text/plain");

			    intent.putExtra(Intent.EXTRA_TEXT, message);

	            startActivity(intent);
			}
    		handled = true;
    		break;
    	default:
    		handled = false;
    		break;
		}
		
		// Items not handled above are passed to the superclass.
		if (handled) return true;
		
		if (super.onOptionsItemSelected(item)) return true;
		return false;
	}
}
