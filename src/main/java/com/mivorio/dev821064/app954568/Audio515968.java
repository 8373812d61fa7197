/*
 * Runs an audio screen that lists a playlist in a RecyclerView, drives playback through a bound
 * AudioService, and keeps each track's cache record in line through a bound AudioCacheService.
 * onStart binds both services and registers local broadcast receivers. Service broadcasts update
 * the seek bar, time labels, title and play/pause buttons, and playlist manager broadcasts swap in
 * playlists that were loaded or expanded and pass them to the service. Buttons, the options menu
 * and the row context menu become service intents, sound-setting requests behind permission
 * checks, or share intents. Track details are fetched behind progress dialog 3 and shown in dialog
 * 2, and shuffle and repeat modes persist in a private preferences file.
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
 * Acts as the click listener for every control button wired in onCreate. It is also passed to
 * PlaylistAdapter in refreshList as both the row click listener and the row context menu listener.
 */
public class Audio515968 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                        PlaylistAdapter.ContextMenuListener
{
    /**
     * Registered with LocalBroadcastManager in onStart and unregistered in onStop, so it only
     * reacts while the activity is started. TRACK_CHANGED is in its filter but has no branch here,
     * so that action changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!(isPlaylistPlaying()))
            {
                return;   // Only the playlist that the service is playing reacts to its broadcasts.
            }

            if ("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.STATE");
                intent.getIntExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown STATE extra, so the service has to send
                // the exact name of a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // A new track is starting. The title comes from the service, the pause button
                    // shows, and progress is reset to zero until POSITION_CHANGED or
                    // progressUpdater moves it.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();  // Make sure the time stops blinking.

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                    }   break;
                    // seekBar is set to null in onStop, so it is looked up again before being
                    // reset to zero.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();  // Make sure the time stops blinking.

                        // Blanks the title unless it already holds the no-track text, so a stopped
                        // service leaves either that placeholder or an empty line.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }   break;
                    // updatePlaybackUi reads the duration and position from the service and, while
                    // it plays, schedules progressUpdater to run every second.
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();  // Make sure the time stops blinking.
                    }   break;
                    // Only Paused starts the blink timer that toggles the current time. Every
                    // other state calls stopTitleBlink, which ends the blinking and leaves the
                    // time visible.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }   break;
                    default:
                        break;
                }

                // Every state change rebinds all rows, so the list always shows the service's
                // latest state.
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position uses the same unit as the seek bar's max, which updatePlaybackUi
                // sets from getDuration. TimeFormatter turns it into the current-time label.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev821064.app954568.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.NOW_PLAYING_TEXT");

                // An empty text falls back to the no-track string. A non-empty text is blanked
                // while the service is stopped and the title is not that string, which matches the
                // Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev821064.app954568.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title only when the extra is present, so a bare
                // ERROR broadcast leaves the title as it was.
                String message = intent.getStringExtra("com.mivorio.dev821064.app954568.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /*****************************************************************************
     *
     *  PlaylistManagerReceiver
     *
     *****************************************************************************/
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles replies from Audio515968_PlaylistManager to loadPlaylist, expandPlaylist and
         * savePlaylist. The new playlist is read from the manager's static current playlist, not
         * from the intent extras.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev821064.app954568.Audio515968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                AudioService boundService = audioService;
                Playlist boundPlaylist0 = (boundService != null)?(boundService.getPlaylist()):(null);
                // True when a service is bound and either holds no playlist or holds one that
                // isSameAs the activity's old playlist. It is computed before playlist is
                // replaced, so the service is only switched to the new list if it was following
                // this screen.
                boolean playlistIsCurrent = (boundService != null && (boundPlaylist0 == null || boundPlaylist0.isSameAs(playlist)));

                // Repeat and shuffle modes come from preferences and override whatever the loaded
                // playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio515968_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyStoredPlaylist gives the list to a bound service when they match,
                    // carrying over the service's current index and playback state.
                    applyStoredPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving straight after a load writes the preference-driven modes back to the
                    // file through the manager.
                    savePlaylist();

                    if (playlistIsCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackUi();

                    // updatePlaybackUi never starts the blink itself, so a paused service restarts
                    // it here, just as onServiceConnected does.
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev821064.app954568.Audio515968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was available, so the manager is asked to build one from
                // resources. The PLAYLIST_EXPANDED branch below takes the result and stops the
                // spinner that expandPlaylist starts.
                expandPlaylist();
            }
            else if ("com.mivorio.dev821064.app954568.Audio515968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                AudioService boundService = audioService;
                Playlist boundPlaylist0 = (boundService != null)?(boundService.getPlaylist()):(null);
                boolean playlistIsCurrent = (boundService != null && (boundPlaylist0 == null || boundPlaylist0.isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Unlike a load, an expand is not saved from here. expandPlaylist asks the manager
                // to save it through SAVE_AFTER_EXPANDING.
                Playlist newPlaylist = Audio515968_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyStoredPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Runs whether or not a playlist came back, so a finished expand always collapses
                // the refresh action.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev821064.app954568.Audio515968.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws on an unknown status name. Only expand errors change the UI,
                    // because expanding is what shows the refresh spinner.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            ;   // These are not reported.
                        }   break;

                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                        }   break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /*****************************************************************************
     *
     *  CacheSyncTask
     *
     *****************************************************************************/
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services are read. It has to be set before execute,
         * because doInBackground dereferences it without a null check.
         */
        Audio515968 activity;

        /**
         * Runs in the background. It reconciles each playlist item's cache record with the files
         * on disk and with what the service is playing, and returns true when any record changed
         * so onPostExecute redraws the list.
         */
        @Override
        protected final Object doInBackground(Object[] vparams)
        {
            boolean result = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // When auto-cache is off, fileExists below is always false. Downloaded records are
                // then cleared, and DOWNLOADED states drop to NONE.
                boolean removeLocalCopy = CacheSettings.isAutoCacheEnabled();
                boolean removeFromQueue = CacheSettings.isFetchQueuedEnabled();
                AudioCacheService cacheService = activity.cacheService;

                if (activity.audioService != null)
                {
                    // The playing item is only looked up when this playlist is the service's.
                    // Otherwise trackItem is AudioItem.empty(), and isPlayingItem is only ever
                    // used together with playlistIsPlaying.
                    boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem trackItem = (playlistIsPlaying)?(activity.audioService.getCurrentItem()):(AudioItem.empty());

                    // The loop checks isCancelled on every pass, so the cancel(true) in onStop
                    // stops it between items.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String audioItemUrl = audioItem.url;
                            boolean isPlayingItem = audioItem.isSameTrack(trackItem);

                            if (cacheService.isTracked(audioItemUrl))
                            {
                                CacheItem cacheItem = cacheService.getItem(audioItemUrl);

                                // A record flagged as downloaded whose file is missing gets its
                                // flag cleared.
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = (removeLocalCopy && activity.isCachedFile(cacheItem.fileName));

                                    if (!(fileExists))
                                    {
                                        cacheService.setDownloaded(audioItemUrl, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the downloaded flag is repaired
                                    // either way: the flag is set if the file exists, otherwise
                                    // the state falls back to NONE.
                                    boolean fileExists = (removeLocalCopy && activity.isCachedFile(cacheItem.fileName));

                                    if (fileExists)
                                    {
                                        cacheService.setDownloaded(audioItemUrl, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(audioItemUrl, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                // With fetch-queued enabled, items still QUEUED are sent to
                                // download, except live streams and items that are not cacheable.
                                if (removeFromQueue && cacheItemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !(audioItem.type.isLiveStream()))
                                    {
                                        cacheService.download(audioItem.url);
                                    }
                                }
                                else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING record on any item other than the one
                                    // this playlist's service is playing is set to STOPPED.
                                    if (!(playlistIsPlaying && isPlayingItem))
                                    {
                                        cacheService.setStatus(audioItemUrl, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The playing item's record becomes STREAMING, PLAYING or PAUSED from
                            // the service's state. Any other state leaves the record untouched and
                            // result unchanged.
                            if (playlistIsPlaying && isPlayingItem)
                            {
                                CacheItem.CacheState nextState = null;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        nextState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        nextState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    nextState = CacheItem.CacheState.PAUSED;
                                }

                                if (nextState != null)
                                {
                                    cacheService.setStatus(audioItemUrl, nextState);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the disk checks run, and play-related states
                    // are left as they are.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String audioItemUrl = audioItem.url;

                            if (cacheService.isTracked(audioItemUrl))
                            {
                                CacheItem cacheItem = cacheService.getItem(audioItemUrl);

                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = (removeLocalCopy && activity.isCachedFile(cacheItem.fileName));

                                    if (!(fileExists))
                                    {
                                        cacheService.setDownloaded(audioItemUrl, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = (removeLocalCopy && activity.isCachedFile(cacheItem.fileName));

                                    if (fileExists)
                                    {
                                        cacheService.setDownloaded(audioItemUrl, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(audioItemUrl, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the AsyncTask is used raw, so results travel as Object.
            return (new Boolean(result));
        }

        @Override
        protected final void onPostExecute(Object vresult)
        {
            Boolean result = (Boolean)vresult;

            // The adapter is notified only when the task was not cancelled, some record changed
            // and the list view exists.
            if (!(isCancelled()) && result && activity.trackList != null)
            {
                RecyclerView.Adapter trackListAdapter = activity.trackList.getAdapter();

                if (trackListAdapter != null)
                {
                    trackListAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }  // class CacheSyncTask

    /*****************************************************************************
     *
     *  MetadataCallback
     *
     *****************************************************************************/
    public class MetadataCallback implements TrackInfoTask.Listener
    {
        /**
         * The item whose details were requested. showTrackInfo uses its title, description and
         * url.
         */
        AudioItem item;

        public MetadataCallback(Audio515968 activity, AudioItem item)
        {
            this.item = item;
        }

        /**
         * Success and failure both go through showTrackInfo, which posts dialog 2 to the main
         * thread. The failure path passes TrackInfo2.empty(), so the url is recorded as failed.
         */
        public void onTrackInfoReady(TrackInfo2 info)
        {
            showTrackInfo(item, info);
        }

        /**
         * A failed fetch shows the item's own title and description.
         */
        public void onTrackInfoFailed()
        {
            showTrackInfo(item, TrackInfo2.empty());
        }
    }

    /*****************************************************************************
     *
     *  StreamCallback
     *
     *****************************************************************************/
    public class StreamCallback implements TrackInfoTask.Listener
    {
        /**
         * The non-stream item whose tags are read by AssetInfoTask or StreamInfoTask.
         */
        AudioItem item;

        public StreamCallback(Audio515968 activity, AudioItem item)
        {
            this.item = item;
        }

        /**
         * Stores album, artist and year, the item's title with the tags' song title, and its
         * description for onPrepareDialog, then swaps the progress dialog (3) for the track-info
         * dialog (2) on the main thread, scrolled to the top.
         */
        public void onTrackInfoReady(TrackInfo2 info)
        {
            trackInfoAlbum = info.album;
            trackInfoArtist = info.artist;
            trackInfoYear = info.year;
            String separator = System.getProperty("line.separator");
            // Example: item title Song with tag title Intro gives Song, two line separators, then
            // Intro. An empty tag title leaves just Song.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Cleared so listener statistics from an earlier stream do not appear in dialog 2 for
            // this item.
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;

            // The fields are set on the calling thread, but the dialogs are swapped on the main
            // thread through handler, and onPrepareDialog reads the fields there.
            if (handler != null)
            {
                final Audio515968 ca = Audio515968.this;

                Runnable action = new Runnable()
                {
                    public void run()
                    {
                        ca.removeDialog(3);
                        ca.trackInfoScrollY = 0;
                        ca.showingTrackInfo = true;
                        ca.showDialog(2);
                    }
                };

                handler.post(action);
            }
        }

        /**
         * A failed read shows the item's own title and description.
         */
        public void onTrackInfoFailed()
        {
            onTrackInfoReady(TrackInfo2.empty());
        }
    }

    /*****************************************************************************
     *
     *  AssetErrorRunnable
     *
     *****************************************************************************/
    public class AssetErrorRunnable implements Runnable
    {
        /**
         * Posted when openFd fails in onPrepareDialog. It closes the progress dialog, which has no
         * task behind it.
         */
        Audio515968 ca = null;
        AudioItem item = null;

        AssetErrorRunnable(Audio515968 activity, AudioItem item)
        {
            this.ca = activity;
            this.item = item;
        }

        public void run()
        {
            if (ca != null && item != null)
            {
                ca.removeDialog(3);
            }
        }
    }

    /*****************************************************************************
     *
     *  NoTrackRunnable
     *
     *****************************************************************************/
    public class NoTrackRunnable implements Runnable
    {
        /**
         * Posted when dialog 3 is prepared with no infoItem, so the progress dialog closes without
         * showing details.
         */
        Audio515968 ca = null;

        NoTrackRunnable(Audio515968 activity)
        {
            this.ca = activity;
        }

        public void run()
        {
            if (ca != null)
            {
                ca.removeDialog(3);
            }
        }
    }

    private static boolean defaultFlag = true;
    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached,
     * passing the string material.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * Last swatch color from onToolbarSwatchReady, applied as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Copy of the text last given to setTrackTitle. It survives titleView being cleared, is saved
     * as StatusText, and is compared with the no-track string to decide whether titles are
     * overwritten.
     */
    private String statusText;
    /**
     * Set by audioConnection and cleared only in onDestroy, so it stays set after the unbind in
     * onStop. Several callers copy it into a local before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return in onStart and by cacheConnection. onStop uses it to decide
     * whether to unbind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio515968.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of dialog 2's ScrollView. It is saved in onSaveInstanceState and applied again
     * by onPrepareDialog after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Text sections of dialog 2. showTrackInfo or StreamCallback fill them and onPrepareDialog
     * reads them; a null or empty section is hidden.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose details dialog 3 is fetching. It is saved as GettingTrackInfo, so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem infoItem;
    /**
     * The running detail task. It is cancelled by dialog 3's cancel listener and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Asset descriptor handed to AssetInfoTask. Dialog 3's cancel listener closes it.
     */
    AssetFileDescriptor infoFd;
    /**
     * Url of the last item whose details came back empty. isNewFailure uses it to skip fetching
     * that url again, and it is saved under LastBad7Html.
     */
    volatile String lastFailedUrl;
    /**
     * True when the track type and file resource arrays let the manager expand the playlist. It
     * gates loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or onServiceConnected plays track 0 once both a playlist and a service
     * exist. onCreate clears it.
     */
    private boolean playFirstOnReady;
    private boolean configChanging;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * refreshSpinnerPending records a spinner start requested before the refresh menu item
     * existed. refreshNeeded keeps the refresh item in the options menu.
     */
    private boolean refreshSpinnerPending, refreshNeeded;
    /**
     * True while dialog 2 is meant to be open. Its OK button and cancel clear it, and onCreate
     * uses it to load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;

    /**
     * Resource id of the app name, used as the share fallback. It stays -1 until onCreate looks it
     * up.
     */
    int appTitleResId = -1;
    /**
     * A sound request waiting on a permission: the type (1, 2 or 3, as in the context menu groups)
     * and the playlist index. -1 means none is pending.
     */
    private int pendingPermissionType = -1, pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, which updates its text for each message.
     */
    private Toast toast = null;
    /**
     * Tints for the controls and indicators. Both start equal and are recomputed by
     * applyThemeColors in onCreate and onToolbarSwatchReady.
     */
    private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBinding marks a bindService call whose connection has not arrived yet. It keeps
     * onStart from binding twice and lets onStop still unbind it.
     */
    private boolean serviceBound = false, serviceBinding = false;

    /**
     * Flags deciding which row menu entries and toolbar actions appear. None of them is assigned
     * anywhere else in this class.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * The visibility the blinker applies next to the current time; each tick flips it.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it touch views and
     * dialogs on that thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra. It is played once a playlist and a
     * service exist, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Sound types sent to SetRingtoneService and mapped by getSoundTypeName. They are the bit
     * values 1, 2 and 4, unlike the request types 1, 2 and 3 used for permissions, so
     * onRequestPermissionsResult and applySoundWithPermission translate between them.
     */
    public static final int RT_RINGTONE = 1;
    public static final int RT_NOTIFICATION = 2;
    public static final int RT_ALARM = 4;

    /**
     * Keys in getAudioPreferences' file. Each stores an enum name that the matching getter parses
     * with valueOf.
     */
    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";

    /*****************************************************************************
     *
     *  AudioServiceConnection
     *
     *****************************************************************************/
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // audioService can still be null after get(), which the checks below allow for.
            audioService = (AudioService)((ServiceBinder) service).reference.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // A service with no playlist, or an empty one, takes this playlist. A service already
            // holding an equivalent list keeps it, and the activity and adapter switch to the
            // service's instance so both share one index and state.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                }
                else if (playlist.isSameAs(servicePlaylist))  // The service is already playing this playlist.
                {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending auto-play index takes priority over playFirstOnReady. Both are
                // cleared, so the play happens only once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnReady = false;
                }
                else if (playFirstOnReady)
                {
                    playTrack(0);
                    playFirstOnReady = false;
                }
            }

            // The indicators are redrawn from preferences, which getShuffleMode and getRepeatMode
            // read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only serviceBound is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /*****************************************************************************
     *
     *  CacheServiceConnection
     *
     *****************************************************************************/
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Points the cache service at audio_cache.dat, then passes this screen's
            // Audio515968_cache.dat to mergeCache.
            cacheService = (AudioCacheService)((ServiceBinder) service).reference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio515968" + "_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheService keeps its reference; only the bound flag and cacheSession are cleared.
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Each tick applies the stored visibility and then flips it, so the time
                // alternates between shown and hidden until stopTitleBlink makes it visible again.
                int visibility = (titleBlinkVisible) ? (View.VISIBLE) : (View.INVISIBLE);

                currentTimeView.setVisibility(visibility);
                titleBlinkVisible = !(titleBlinkVisible);
            }
        }
    });

    /**
     * Refreshes the position once a second. It posts itself again on the seek bar only while the
     * service isPlaying, so a pause or stop ends the chain after at most one more run.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            AudioService audioServiceInstance = audioService;

            if (audioServiceInstance != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioServiceInstance.getPosition();

                    // -1 means the service has no position. The bar is given -1 and the label
                    // shows 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioServiceInstance.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With a title, album, artist and year follow in brackets
     * in that order, skipping empty ones: title "Song", album "Live" and year "1999" give "Song
     * (Live, 1999)". Remote items then add a space and their URL. Without a title the URL alone is
     * used. A null item, or one with neither, gives an empty string.
     */
    private String formatListeningText(AudioItem audioItem)
    {
        String formattedString = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            String url = audioItem.url;

            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                formattedString = title;

                if (hasAlbum || hasArtist || hasYear)
                {
                    formattedString += " (";

                    if (hasAlbum)
                    {
                        formattedString += album;

                        if (hasArtist)
                        {
                            formattedString += ", " + artist;
                        }

                        if (hasYear)
                        {
                            formattedString += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        formattedString += artist;

                        if (hasYear)
                        {
                            formattedString += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        formattedString += year;
                    }

                    formattedString += ")";
                }

                if (audioItem.hasWebUrl())
                {
                    if (formattedString.length() > 0)
                    {
                        formattedString += " ";
                    }

                    formattedString += audioItem.url;
                }
            }
            else if (url != null && url.length() > 0)
            {
                formattedString = audioItem.url;
            }
        }

        // The parts are wrapped in the listening_to string. An empty result stays an empty string,
        // so callers can pick their own fallback.
        return ((formattedString.length() == 0) ? ("") : (getString(R.string.listening_to, formattedString)));
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the cache path resolved
     * for it exists on disk. CacheSyncTask calls it on its background thread.
     */
    private boolean isCachedFile(String filePath)
    {
        return (cacheService != null && filePath != null && filePath.length() > 0 &&
                new File(cacheService.getCachePath(filePath)).exists());
    }

    /**
     * Builds the row menu. Each entry's group id selects the action and its item id carries the
     * row position, which onContextItemSelected reads back.
     */
    @Override
    public final void onPlaylistItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio according to hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return (getString(R.string.Audio515968_activity_title));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ("Audio");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return (false);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    @Override
    protected boolean isParentReachable()
    {
        return (parentHelper.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }

    /**
     * Returns audio_event: the lowercased type name followed by _event.
     */
    private static String getAnalyticsEventName()
    {
        String typeName = "Audio";
        String analyticsEvent = (typeName.toLowerCase() + "_event");

        return (analyticsEvent);
    }

    /**
     * Negative positions are ignored. Any other position goes to playTrack, which also selects it
     * in the playlist.
     */
    @Override
    public final void onPlaylistItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * A swatch of -1 leaves the controls background alone. The accent is always applied, and an
     * accent of -1 makes applyThemeColors derive one from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * True for a non-null url other than the last one whose details failed. onPrepareDialog
     * fetches again for such urls and shows the item's own info for a repeat failure.
     */
    private boolean isNewFailure(String url)
    {
        return (url != null && !(url.equals(lastFailedUrl)));
    }

    /**
     * Clears the running task state, then on the main thread closes dialog 3 and opens dialog 2.
     * The dialog is filled from the item and, for a real result, from the server's listener
     * statistics.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        final Audio515968 ca = this;

        infoTask = null;
        infoItem = null;

        if (handler != null)
        {
            Runnable action = new Runnable()
            {
                public void run()
                {
                    String line = "", separator = System.getProperty("line.separator");

                    ca.removeDialog(3);

                    // TrackInfo2.empty() is compared by reference, so only that instance (or null)
                    // counts as a failure.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        ca.trackInfoTitle = item.title;

                        if (info.getSongTitle().length() > 0)
                        {
                            ca.trackInfoTitle += separator + separator + info.getSongTitle();
                        }

                        // The statistics section lists online status, then current and unique
                        // listeners, peak, max and bitrate, each on its own line.
                        line = getString(info.online != 0? R.string.metadata_status_online : R.string.metadata_status_offline);
                        line += separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        line += separator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        line += separator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        line += separator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        ca.trackInfoTitle = item.title;
                    }

                    ca.trackInfoShoutcast = line;
                    // Stream results have no tag fields, so album, artist and year are blanked,
                    // which hides them in dialog 2.
                    ca.trackInfoAlbum = ca.trackInfoArtist = ca.trackInfoYear = "";
                    ca.trackInfoDescription = item.description;
                    ca.trackInfoScrollY = 0;
                    ca.showingTrackInfo = true;
                    ca.showDialog(2);
                    // Recording the url makes the next request for the same stream skip the fetch
                    // through isNewFailure.
                    if (info == null || info == TrackInfo2.empty())
                    {
                        ca.lastFailedUrl = item.url;
                    }
                }
            };

            handler.post(action);
        }
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissing by
     * back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request 50 comes from requestWriteSettings. If the grant now exists, the pending sound
     * request resumes through the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)  // Returned from the write settings screen.
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                {
                    applySoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The item id is the row position set in onPlaylistItemContextMenu, and the group id picks the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        // Cases that decline break to the final return true, so the item still counts as handled.
        // Only the default case and an id of -1 reach the superclass.
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case 6:  // Track info
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            infoItem = audioItem;
                            // showDialog(3) leads to onPrepareDialog, which starts the fetch for
                            // infoItem.
                            showDialog(3);
                        }
                    }
                }   return (true);
                case 1:  // Ringtone
                {
                    // Writing a system sound needs the write-settings grant first. Without it the
                    // request is stored and the settings screen is offered, and onActivityResult
                    // continues from there.
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            applySoundWithPermission(1, position);
                        }
                        else
                        {
                            requestWriteSettings(1, position);
                        }

                        return (true);
                    }
                }   break;
                case 2:  // Notification sound
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            applySoundWithPermission(2, position);
                        }
                        else
                        {
                            requestWriteSettings(2, position);
                        }

                        return (true);
                    }
                }   break;
                case 3:  // Alarm sound
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            applySoundWithPermission(3, position);
                        }
                        else
                        {
                            requestWriteSettings(3, position);
                        }

                        return (true);
                    }
                }   break;
                case 4:  // Share
                {
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null)
                            {
                                String title = formatListeningText(audioItem);

                                // formatListeningText returns empty when the item has neither
                                // title nor url, so the app name is shared instead.
                                if (title.length() == 0)
                                {
                                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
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

                        if (intent != null)
                        {
                            startActivity(intent);
                            return (true);
                        }
                    }
                }   break;
                // Download and play. A PendingIntent for AudioService's PLAY action at this index
                // is given to the cache service as its autoplay intent. It carries the playlist
                // id, the manager prefix, the title and a pending load intent for the saved json
                // file.
                case 11:  // Download and play
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isCacheable() && !(audioItem.type.isLiveStream()))
                        {
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // Intents that differ only in extras match, so reusing a request code
                            // with flags 0 would return an earlier PendingIntent with its old
                            // extras.
                            int requestCode = IdGenerator.next();

                            Playlist itemPlaylist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev821064.app954568.audio.action.PLAY",
                                    null, this, AudioService.class);

                            intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);

                            if (itemPlaylist != null)
                            {
                                intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_ID", itemPlaylist.id);
                            }

                            intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio515968_PlaylistManager.getPrefix());

                            if (title != null && !(title.isEmpty()))
                            {
                                intent.putExtra("com.mivorio.dev821064.app954568.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio515968_PlaylistManager.createLoadIntent(this, "Audio515968" + "_playlist.json");

                            intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (pendingIntent == null)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return (true);
                            }

                            // A bound cache service takes the call directly. Otherwise the same
                            // request is sent as a DOWNLOAD intent with AUTOPLAY set, started on
                            // the service.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.url, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }   break;
                case 12:  // Download
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        // Same path as group 11 but without autoplay: a direct download call, or a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (audioItem != null && audioItem.isCacheable() && !(audioItem.type.isLiveStream()))
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.url);
                                return (true);
                            }

                            Intent intent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev821064.app954568.extra.AUTOPLAY", false);
                            startService(intent);
                            return (true);
                        }
                    }
                }   break;
                case 13:
                {
                    // Cancelling needs a bound cache service; this group has no intent path.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.url);
                            return (true);
                        }
                    }
                }   break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }   return (true);
                case 16:  // Pause
                {
                    // Pause and stop apply only to the row that the service is playing from this
                    // same playlist. They clear resume and continue state before sending the
                    // action.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);

                        return (true);
                    }
                }   break;
                case 17:  // Stop
                {
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);

                        return (true);
                    }
                }   break;
                // Reset sets the saved progress to 0. For the playing row the service also seeks
                // to 0. The list is redrawn only when something was reset.
                case 18:  // Reset position
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean reset = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getItemKey(position), 0);
                            }

                            reset = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemKey(position), 0);
                            reset = true;
                        }

                        if (reset)
                        {
                            RecyclerView.Adapter trackListAdapter = trackList.getAdapter();

                            if (trackListAdapter != null)
                            {
                                trackListAdapter.notifyDataSetChanged();
                                return (true);
                            }
                        }
                    }
                }   break;
                // A bound cache service deletes the file directly. Otherwise a DELETE intent for
                // the item's url is started on it.
                case 19:  // Delete cached file
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCache(audioItem.url);
                                return (true);
                            }

                            Intent intent = new Intent("com.mivorio.dev821064.app954568.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev821064.app954568.extra.FROM_URI", audioItem.url);
                            startService(intent);
                            return (true);
                        }
                    }
                }   break;
                default:
                {
                    return (super.onContextItemSelected(item));
                }
            }

            return (true);
        }

        return (super.onContextItemSelected(item));
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            AudioService audioServiceInstance = audioService;

            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or 0 with no playlist.
            if (viewId == R.id.play)
            {
                if (audioServiceInstance != null)
                {
                    audioServiceInstance.setPlaylist(playlist);
                    audioServiceInstance.resumePosition = 0;
                    Intent startIntent = new Intent(audioServiceInstance.getPlayAction(), null, this, audioServiceInstance.getClass());
                    startIntent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", (playlist != null) ? (playlist.getCurrentIndex()) : (0));
                    startIntent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioServiceInstance != null)
                {
                    Intent startIntent = new Intent(audioServiceInstance.getPauseAction(), null, this, audioServiceInstance.getClass());
                    startService(startIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioServiceInstance != null)
                {
                    Intent startIntent = new Intent(audioServiceInstance.getStopAction(), null, this, audioServiceInstance.getClass());
                    startService(startIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service follows this playlist, previous goes through it. Otherwise only
                // the playlist's selection moves and the rows are redrawn.
                if (isPlaylistPlaying())
                {
                    Intent startIntent = new Intent(audioServiceInstance.getPreviousAction(), null, this, audioServiceInstance.getClass());
                    startService(startIntent);
                }
                else if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else
                {
                    playlist.previous();
                    RecyclerView.Adapter trackListAdapter = trackList.getAdapter();

                    if (trackListAdapter != null)
                    {
                        trackListAdapter.notifyDataSetChanged();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    Intent startIntent = new Intent(audioServiceInstance.getNextAction(), null, this, audioServiceInstance.getClass());
                    startService(startIntent);
                }
                else if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter trackListAdapter = trackList.getAdapter();

                    if (trackListAdapter != null)
                    {
                        trackListAdapter.notifyDataSetChanged();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }   break;
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }   break;
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }   break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Always shows the no-current-track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }   break;
            case R.id.refresh:
            {
                // Refresh saves the list position first, then rebuilds the playlist from resources
                // through expandPlaylist.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }   break;
            case R.id.repeat_mode_all:
            {
                // The repeat radio items need a playlist. Without one, handled stays false and the
                // superclass gets the item.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }   break;
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }   break;
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }   break;
            case R.id.share:
            {
                String formattedText = "";
                AudioService audioServiceInstance = audioService;

                // A prepared service supplies the now-playing text plus the item's web url.
                // Example: text Song on a web item gives the listening_to text for Song, a space,
                // then the url. Otherwise the playlist's selected item is formatted.
                if (audioServiceInstance != null && audioServiceInstance.isPrepared())
                {
                    String title = audioServiceInstance.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        formattedText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioServiceInstance.getCurrentItem();

                    if (audioItem != null && audioItem.hasWebUrl())
                    {
                        if (formattedText.length() > 0)
                        {
                            formattedText += " ";
                        }

                        formattedText += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    formattedText = formatListeningText(playlist.getCurrentItem());
                }

                // Fall back to the app name when there is nothing to share.
                String shareText = (formattedText.length() == 0) ?
                        (getString(R.string.listening_to, AppInfo.getAppName(this, appTitleResId))) : (formattedText);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
            }   break;
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
            }   break;
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
            }   break;
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }

                handled = true;
            }   break;
            default:
                break;
        }

        if (!handled)
        {
            return (super.onOptionsItemSelected(item));
        }

        return (true);
    }

    /**
     * Does nothing until setCurrentTimeText has looked up currentTimeView. Once it has, this stops
     * the timer and leaves the time visible.
     */
    private void stopTitleBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the control strip from the service. It shows idle values when this playlist is not
     * the service's. Otherwise it shows max, position, duration and title once prepared, and
     * installs a new seek listener.
     */
    private void updatePlaybackUi()
    {
        // Looked up on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            AudioService audioServiceInstance = audioService;

            if (audioServiceInstance == null || !(isPlaylistPlaying()))
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();  // Make sure the time stops blinking.

                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                if (audioServiceInstance.isPrepared())  // Is the current track prepared?
                {
                    seekBar.setMax(audioServiceInstance.getDuration());

                    // The title is replaced only when no view is cached or the text is empty or
                    // the no-track string, so a title set by broadcasts is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioServiceInstance.getNowPlayingText());
                    }

                    int audioPosition = audioServiceInstance.getPosition();
                    String timeText = "0:00";

                    if (audioPosition != -1)
                    {
                        seekBar.setProgress(audioPosition);
                        timeText = TimeFormatter.format(audioPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(timeText);

                    int audioDuration = audioServiceInstance.getDuration();
                    timeText = "0:00";

                    if (audioDuration != -1)
                    {
                        timeText = TimeFormatter.format(audioDuration);
                    }

                    setTotalTimeText(timeText);

                    // Starts the one-second progressUpdater chain while the service plays.
                    if (audioServiceInstance.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener seeks only on user drags and only while this playlist is the
                // service's; the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioServiceInstance.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when asked for and this playlist is the service's; otherwise play
        // shows. Exactly one of the two buttons is visible at a time.
        playing = (playing == true && isPlaylistPlaying());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request codes are the request types 1, 2 and 3 from applySoundWithPermission,
        // translated here to RT_ values. The pending state is cleared after every result,
        // including codes passed to the superclass.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RT_RINGTONE);
                }
            }   break;
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RT_NOTIFICATION);
                }
            }   break;
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RT_ALARM);
                }
            }   break;
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }   break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void setTrackAsSound(int index, int soundType)
    {
        // Checks, in order: mounted external storage, a playlist, a valid item, not a live stream,
        // and a phone radio for ringtones. It then sends the item, audio folder and type to
        // SetRingtoneService; each failed check shows a toast instead.
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (playlist != null)
            {
                AudioItem audioItem = (playlist.isValidIndex(index))?(playlist.getItem(index)):(null);

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if (!(hasTelephony()) && soundType == RT_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType)
    {
        int resourceId;

        // Only the three RT_ values map to a name; any other value throws
        // IllegalArgumentException.
        switch (soundType)
        {
            case RT_RINGTONE:  resourceId = R.string.ringtone;  break;
            case RT_NOTIFICATION:  resourceId = R.string.notification_sound;  break;
            case RT_ALARM:  resourceId = R.string.alarm_sound;  break;
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return (getString(resourceId));
    }

    // requestType is the context menu group: 1 = ringtone, 2 = notification sound, 3 = alarm sound.
    private void applySoundWithPermission(int requestType, int index)
    {
        // Stored first so the permission result callback can finish the request.
        pendingPermissionType = requestType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, the request is made only after the user
            // confirms it. The request code is the pending type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio515968.this,
                                                                  new String[]
                                                                  {
                                                                      "android.permission.WRITE_EXTERNAL_STORAGE"
                                                                  },
                                        pendingPermissionType);
                            }   break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }   break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[]
                                                  {
                                                      "android.permission.WRITE_EXTERNAL_STORAGE"
                                                  },
                                                  requestType);
            }
        }
        else
        {
            // The grant is already held, so the sound is applied now and the pending state
            // cleared.
            switch (requestType)
            {
                case 1:
                {
                    setTrackAsSound(index, RT_RINGTONE);
                }   break;
                case 2:
                {
                    setTrackAsSound(index, RT_NOTIFICATION);
                }   break;
                case 3:
                {
                    setTrackAsSound(index, RT_ALARM);
                }   break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finds the view on first use and keeps it.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Selects the index in the playlist. If the adapter has an item there and a service object
     * exists, it starts the service's PLAY action at that index, then refreshes the UI or binds
     * when not yet bound.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null) ? ((AudioItem) adapter.getItem(index)) : (null);

        if (item != null && audioService != null)
        {
            AudioService boundService = audioService;

            boundService.setPlaylist(playlist);
            boundService.resumePosition = 0;
            boundService.setContinuePlayback(false);
            Intent intent = new Intent(boundService.getPlayAction(), null, this, boundService.getClass());
            intent.putExtra("com.mivorio.dev821064.app954568.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;

            if (serviceBound)
            {
                updatePlaybackUi();
            }
            else
            {
                serviceBinding = true;
                // The PLAY intent is reused for binding, so onServiceConnected updates the UI when
                // the connection arrives.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * statusText is kept even when the view is missing, so saved state and the title checks still
     * see the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Asks the manager to load the saved json file, passing maxAgeMillis through. Callers pass 24
     * hours, or 0 from onCreate when track info is involved. The result arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.mivorio.dev821064.app954568.Audio515968.PlaylistManager.action.LOAD", null,
                this, Audio515968_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515968_playlist.json");
        loadIntent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Builds a playlist with the prefix, modes and owner class, and publishes it as the manager's
     * current playlist. It then asks the manager to fill it from the four resource arrays and save
     * it. The spinner runs until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515968.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio515968_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.prefix = "Audio515968/playlist_954568_821064_515968";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The manager reads its static current playlist, so it is set before the EXPAND intent is
        // started.
        Audio515968_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515968_track_files);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515968_track_titles);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515968_track_descriptions);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515968_track_types);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515968_playlist.json");
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The manager saves whatever is its current playlist, so this one is published before the SAVE
     * intent starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev821064.app954568.Audio515968.PlaylistManager.action.SAVE", null,
                this, Audio515968_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev821064.app954568.PlaylistManager.extra.FILENAME", "Audio515968_playlist.json");
        Audio515968_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Keeps the service's playlist position and state in line with a freshly loaded playlist.
    private void applyStoredPlaylist(Playlist storedPlaylist)
    {
        if (audioService != null && storedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.refreshState();

                // When the service's list differs from the activity's old one, the stored list is
                // adopted only if it isSameAs the service's list; otherwise the method returns
                // without touching the service. The current index is then taken from the service.
                if (!servicePlaylist.isEqualTo((Object) playlist))
                {
                    if (!servicePlaylist.isSameAs(storedPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // If the service's index no longer points at its playing item, the item is
                    // searched in the stored list, first by identity and then by url. Example:
                    // service index 3 but the playing item sits at stored index 5, so indexOf
                    // finds 5 and the stored list selects 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = storedPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = storedPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (storedPlaylist.isValidIndex(index))
                    {
                        storedPlaylist.setCurrentIndex(index);
                    }
                }

                // The stored list takes the service's playback state, which savePlaybackState
                // later writes as playerState.
                storedPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(storedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /*****************************************************************************
     *
     *  Lifecycle methods
     *
     *****************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Everything below runs after the superclass has set the content view through
        // setContentView(), so the layout's views can be looked up.
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio515968_activity_title);

        boolean deferShowingTrackInfo = false;

        // Inflates the control strip into the ViewStub; a failed inflate hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            musicControls.setInflatedId(View.NO_ID);

            View musicControlsView = musicControls.inflate();

            if (musicControlsView == null)
            {
                musicControls.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        // Set the LayoutManager to be a linear list.
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appTitleResId == -1)
        {
            appTitleResId = AppInfo.getAppNameResId(this);
        }

        // Restores the dialog text, spinner and refresh flags, and the title. A saved infoItem
        // means a fetch was under way, which marks the track info as deferred.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            deferShowingTrackInfo = (infoItem != null);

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
                setTrackTitle(statusText);
            }

            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Only a fresh launch reads AutoPlayTrack, so recreating the activity does not play the
        // track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnReady = false;

        // While the manager is busy, the activity waits for its broadcast. Otherwise an expandable
        // playlist is loaded, and a fixed one is built straight from the resource arrays.
        if (!(Audio515968_PlaylistManager.isLoadingOrExpanding(this)))
        {
            // Determine if the built-in Playlist is expandable, using the list of file types.
            playlistExpandable = Playlist.resourcesLoaded(this, R.array.Audio515968_track_types, R.array.Audio515968_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It becomes 0 when track info is
                // showing or was being fetched.
                long maxAgeMillis = 24L * 60L * 60L * 1000L;

                if (showingTrackInfo == true || deferShowingTrackInfo == true)
                {
                    maxAgeMillis = 0L;
                }

                // Restore the playlist, or create one from built-in resources.
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistExpander expander = (new Playlist.PlaylistExpander(this));

                expander.prefix = "Audio515968/playlist_954568_821064_515968";

                expander = expander.fromResources(this, R.array.Audio515968_track_files, R.array.Audio515968_track_titles,
                                      R.array.Audio515968_track_descriptions, R.array.Audio515968_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh launch during a manager job, both flags are derived from the
                // resources. After recreation the saved flags already hold them.
                playlistExpandable = refreshNeeded = Playlist.resourcesLoaded(this, R.array.Audio515968_track_types, R.array.Audio515968_track_files);
            }

            if (Audio515968_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);

        // So we can detect orientation changes.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item is shown as an action only when shareActionEnabled, and is removed
        // otherwise.
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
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
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is removed when not needed. A spinner requested before the menu existed
        // starts now that refreshMenuItem is set.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinnerPending)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(menuInflater, menu, false));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(outState);

        if (infoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view, so the recreated dialog reopens at
        // the same place.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent; BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev821064.app954568.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev821064.app954568.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside, so the cache actions of the row menu reach it.
        if (!cacheBound)
        {
            // The bind result is stored, so a failed bind leaves cacheBound false and onStop does
            // not unbind.
            cacheBound = bindService(new Intent("com.mivorio.dev821064.app954568.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null, and onStop sets them back to null, so each start
        // registers one instance of each.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev821064.app954568.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev821064.app954568.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev821064.app954568.Audio515968.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515968.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev821064.app954568.Audio515968.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows idle controls until the service connection arrives and updates them.
        updatePlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // The list position and current track are saved on every pause.
        super.onPause();
        savePlaybackState();

        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void savePlaybackState()
    {
        // Stores the first fully visible row (0 when none is) plus the playlist's state and index
        // in the activity's own preferences. refreshList scrolls back to listIndex. commit writes
        // synchronously.
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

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

    private boolean isPlaylistPlaying()
    {
        AudioService audioServiceInstance = audioService;

        // True when a service object exists and the activity's playlist isSameAs the service's.
        // This decides whether broadcasts and transport controls apply to this screen.
        boolean result = (audioServiceInstance != null && playlist != null &&
                          playlist.isSameAs(audioServiceInstance.getPlaylist()));

        return (result);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // When coming back, an EXPANDED status expands again and a SAVED status reloads with a
        // one-day max age; any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio515968_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !(Audio515968_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding also triggers an unbind, so a bind that has not connected yet is still
        // released.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        stopTitleBlink();

        // Cached views are dropped and looked up again after the next start.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running detail fetch and drops the service reference.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        infoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the shuffle and repeat radio items that match the modes in preferences.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null)
        {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();

            if (shuffleSubmenu != null)
            {
                int submenuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)?(R.id.shuffle_mode_off):(R.id.shuffle_mode_on);
                MenuItem radioButton = shuffleSubmenu.findItem(submenuId);

                if (radioButton != null)
                {
                    radioButton.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null)
        {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();

            if (repeatSubmenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int submenuId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        submenuId = R.id.repeat_mode_single;
                    }   break;
                    case ALL_TRACKS:
                    {
                        submenuId = R.id.repeat_mode_all;
                    }   break;
                    default:
                        break;
                }

                MenuItem radioButton = repeatSubmenu.findItem(submenuId);

                if (radioButton != null)
                {
                    radioButton.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 is built with trackInfoView and filled later in onPrepareDialog. Dialog 3 is an
        // indeterminate progress dialog.
        Dialog d = null;
        LayoutInflater factory = null;
        ProgressDialog progressDialog = null;

        switch (id)
        {
            case 2:  // Track info
            {
                factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the child
                // views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener OK = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener OnCancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };

                d = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, OK).setOnCancelListener(OnCancel).create();

                break;
            }
            case 3:  // Getting track info
            {
                progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling dialog 3 stops the fetch, closes the asset descriptor if one is open,
                // clears the task state and removes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            if (infoFd != null)
                            {
                                try
                                {
                                    infoFd.close();
                                }
                                catch (IOException e)
                                {
                                    // Already closed.
                                }
                            }
                            infoTask = null;
                            infoFd = null;
                            infoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                d = progressDialog;

                break;
            }
            default:
            {
                d = super.onCreateDialog(id);
            }   break;
        }

        return (d);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // onPrepareDialog runs on every showDialog, so dialog 2 shows the current fields each time
        // and dialog 3 starts a new fetch each time.
        switch (id)
        {
            case 2:  // Track Info
            {
                // Artist, album, year, listener statistics and description each show their
                // heading, line and text only when their field is non-empty.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleTextView != null)
                    {
                        String hiddenTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? (trackInfoTitle) :
                                (getString(R.string.track_has_no_title));

                        titleTextView.setText(hiddenTitle);
                    }

                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View separatorView = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (separatorView != null)
                        {
                            separatorView.setVisibility(View.VISIBLE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setText(trackInfoArtist);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.GONE);
                        }

                        if (separatorView != null)
                        {
                            separatorView.setVisibility(View.GONE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    separatorView = trackInfoView.findViewById(R.id.album_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (separatorView != null)
                        {
                            separatorView.setVisibility(View.VISIBLE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setText(trackInfoAlbum);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.GONE);
                        }

                        if (separatorView != null)
                        {
                            separatorView.setVisibility(View.GONE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    separatorView = trackInfoView.findViewById(R.id.year_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (separatorView != null)
                        {
                            separatorView.setVisibility(View.VISIBLE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setText(trackInfoYear);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.GONE);
                        }

                        if (separatorView != null)
                        {
                            separatorView.setVisibility(View.GONE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (separatorView != null)
                        {
                            separatorView.setVisibility(View.VISIBLE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setText(trackInfoShoutcast);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.GONE);
                        }

                        if (separatorView != null)
                        {
                            separatorView.setVisibility(View.GONE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    separatorView = trackInfoView.findViewById(R.id.description_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (separatorView != null)
                        {
                            separatorView.setVisibility(View.VISIBLE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setText(trackInfoDescription);
                            infoTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted to run after layout, so the offset applies to
                            // content that has already been measured.
                            final ScrollView scrollView2 = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView2 != null)
                            {
                                scrollView2.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView2.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.GONE);
                        }

                        if (separatorView != null)
                        {
                            separatorView.setVisibility(View.GONE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }   break;
            case 3:  // Progress
            {
                // Picks the task by the kind of item. Live streams use TrackInfoFetchTask unless
                // their url failed last time, assets read tags from an opened descriptor, and
                // other items use StreamInfoTask.
                final AudioItem boundItem = infoItem;

                // Launch the task that fits the kind of item.
                if (boundItem != null)
                {
                    // A live stream whose url failed last time skips the fetch and shows its own
                    // title and description at once.
                    if (boundItem.type.isLiveStream())
                    {
                        if (isNewFailure(boundItem.url))
                        {
                            infoItem = boundItem;
                            MetadataCallback callback = new MetadataCallback(this, boundItem);
                            TrackInfoFetchTask task = new TrackInfoFetchTask(callback);
                            infoTask = task;
                            task.execute(new String[] { boundItem.url });
                        }
                        else
                        {
                            showTrackInfo(boundItem, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        infoItem = boundItem;
                        StreamCallback callback = new StreamCallback(this, boundItem);

                        if (boundItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;

                            try
                            {
                                String itemUrl = boundItem.url;
                                String folder = playlist != null ? playlist.audioFolder : null;

                                // A non-empty audio folder is prefixed. Example: folder music and
                                // url a.mp3 open music/a.mp3 from the assets.
                                if (folder != null && !("".equals(folder)))
                                {
                                    itemUrl = folder + "/" + itemUrl;
                                }

                                infoFd = getAssets().openFd(itemUrl);
                                assetTask.execute(new AssetFileDescriptor[] { infoFd });
                            }
                            catch (IOException e)
                            {
                                // On an open failure the task state is cleared and a posted
                                // runnable closes the progress dialog without showing dialog 2.
                                e.printStackTrace();
                                infoTask = null;
                                infoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new AssetErrorRunnable(this, boundItem));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;

                            streamTask.execute(new String[] { boundItem.url });
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new NoTrackRunnable(this));
                    }
                }
            }   break;
        }
    }

    private boolean canWriteSettings()
    {
        // Before API level M (23) writing settings needs no runtime grant, so the method returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return (Settings.System.canWrite(this));
        }

        return (true);
    }

    private void requestWriteSettings(int requestType, int index)
    {
        // Stores the pending request. After confirmation it opens the system screen for this
        // package, and onActivityResult receives request 50.
        pendingPermissionType = requestType;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri points the write-settings screen at this app.
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev821064.app954568"));
                        startActivityForResult(writeSettingsIntent, 50);
                    }   break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }   break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, listener, cancelListener);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            // SHUFFLE keeps the current icon and tints it active. Any other mode resets the icon
            // and tints it inactive.
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }   break;
                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }   break;
                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }   break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            int color;

            // OFF and ALL_TRACKS use the repeat icon and ONE_TRACK the repeat-one icon. The
            // setColorFilter after the switch replaces any filter set inside it.
            switch (mode)
            {
                case OFF:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                }   break;
                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                }   break;
                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                }   break;
                // Any other mode has no color picked, so it tints inactive and returns early.
                default:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }   return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void refreshList()
    {
        // Returns early before onCreate has found the RecyclerView.
        RecyclerView recyclerView = trackList;

        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created on the first call; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio515968));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(0);

        if (prefs != null)
        {
            // Scrolls to the row saved by savePlaybackState, or 0 if none was saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // With a playlist and a service, a pending auto-play runs only when the service is
        // stopped, or paused on another playlist, so music already playing here is not restarted.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistIsPlaying = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !(playlistIsPlaying)))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // With no auto-play and no playFirstOnReady there is nothing to start, and
                // playFirstOnReady stays as it is.
                if (!playFirstOnReady)
                {
                    return;
                }

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistIsPlaying = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !(playlistIsPlaying)))
                {
                    playTrack(0);
                }
            }

            playFirstOnReady = false;
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastText)
    {
        if (playlist != null)
        {
            // Shuffles the activity's playlist whenever SHUFFLE is chosen.
            playlist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        AudioService tempAudioService = audioService;
        Playlist boundPlaylist = (tempAudioService != null)?(tempAudioService.getPlaylist()):(null);

        if (boundPlaylist != null)
        {
            boundPlaylist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's playlist is reshuffled only when it does not share order with the
                // activity's, which keeps the two from being shuffled into different orders.
                if (playlist == null || !(boundPlaylist.sharesOrderWith(playlist)))
                {
                    boundPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                // Saved by enum name, which getShuffleMode parses back.
                editor.putString(PREF_PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // Pushes the mode to the service and the activity's playlist, redraws the indicator and
        // saves the mode name.
        AudioService tempAudioService = audioService;

        if (tempAudioService != null)
        {
            tempAudioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // Named preferences file used by the mode getters and setters. It is separate from
        // getPreferences, which holds the list position.
        return (getSharedPreferences("com.mivorio.dev821064.app954568.AudioActivity", Context.MODE_PRIVATE));
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Reads the stored name, defaulting to OFF. valueOf throws if the stored name is unknown.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            String name = preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        // The playlist, then the service, then OFF are used only when no preferences object came
        // back.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return (repeatMode);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Reads the stored name, defaulting to SEQUENTIAL. The later fallbacks only run when no
        // preferences object came back.
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            String name = preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (result);
    }

    private void startRefreshSpinner()
    {
        // The spinner is the refresh item's expanded action view.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerPending = false;
        }
        else
        {
            refreshSpinnerPending = true;  // Started once the menu item exists.
        }
    }

    private void stopRefreshSpinner()
    {
        // The pending flag is cleared even without the item, so a later menu build does not start
        // a spinner.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinnerPending = false;
    }

    private boolean hasTelephony()
    {
        boolean result = false;
        // True when the phone type is anything other than NONE, and also when no TelephonyManager
        // is returned.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager == null)
        {
            result = true;
        }
        else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            result = true;
        }

        return (result);
    }

    private void applyThemeColors(int accentColor)
    {
        // When the accent is -1 and no toolbar theme resolves, activeColor keeps its previous
        // value.
        if (accentColor == -1)  // No accent color given; derive it from the toolbar theme.
        {
            int accentThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (accentThemeResId != 0)
            {
                int fallbackColor = ThemeUtils.contrastColor(ThemeUtils.getThemeColor(this, accentThemeResId));
                activeColor = fallbackColor;
            }
        }
        else
        {
            activeColor = accentColor;
        }

        // Inactive is the toolbar theme color blended with the active color. It equals the active
        // color when no theme resolves.
        inactiveColor = activeColor;
        int baseThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (baseThemeResId != 0)
        {
            int activeBaseColor = ThemeUtils.getThemeColor(this, baseThemeResId);
            inactiveColor = ThemeUtils.blendColors(activeBaseColor, activeColor);
        }

        // Play, pause, previous, next and the title and time texts get the active color; the
        // shuffle and repeat indicators get the inactive one.
        ImageView aview = (ImageView) findViewById(R.id.play);

        if (aview != null)
        {
            aview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        aview = (ImageView) findViewById(R.id.pause);

        if (aview != null)
        {
            aview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tview = (TextView) findViewById(R.id.track_title);

        if (tview != null)
        {
            tview.setTextColor(activeColor);
        }

        tview = (TextView) findViewById(R.id.time_current);

        if (tview != null)
        {
            tview.setTextColor(activeColor);
        }

        aview = (ImageView) findViewById(R.id.prev);

        if (aview != null)
        {
            aview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        aview = (ImageView) findViewById(R.id.next);

        if (aview != null)
        {
            aview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        aview = (ImageView) findViewById(R.id.indicator_shuffle);

        if (aview != null)
        {
            aview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        aview = (ImageView) findViewById(R.id.indicator_repeat);

        if (aview != null)
        {
            aview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tview = (TextView) findViewById(R.id.time_total);

        if (tview != null)
        {
            tview.setTextColor(activeColor);
        }
    }
}
