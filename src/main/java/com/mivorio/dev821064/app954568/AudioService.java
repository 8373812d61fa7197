/*
 * Plays the tracks of one held Playlist, building a new MediaPlayer for each track and reporting
 * state, track, text, position and errors as local broadcasts. Commands arrive as start intents,
 * which onStartCommand dispatches, or as calls from bound clients. A PLAY naming a playlist the
 * service lacks fires that playlist's load intent, and the manager's worker later hands the result
 * to playlistLoaded, which posts it to the main thread to be played. play prepares asynchronously:
 * onPrepared starts the track, onCompletion asks the playlist for the next one, and onError stops
 * with a message. setState is the one place the state changes, and it copies each change into the
 * playlist before broadcasting.
 */
package com.mivorio.dev821064.app954568;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: assets from the app's assets, remote files and live streams by
 * URL. Clients bind to it for its state and send it actions; it reports through local broadcasts.
 */
public class AudioService extends Service {
    /**
     * Preparing lasts from play until onPrepared. isPrepared counts only Playing and Paused, so
     * duration and position read -1 while a track prepares.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String P = "com.mivorio.dev821064.app954568.";
    static final String ACTION_PLAY = P + "audio.action.PLAY";
    static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    static final String ACTION_STOP = P + "audio.action.STOP";
    static final String ACTION_NEXT = P + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    static final String ACTION_PLAY_IF_PAUSED = P + "audio.action.PLAY_IF_PAUSED";
    static final String ACTION_PAUSE_IF_PLAYING = P + "audio.action.PAUSE_IF_PLAYING";
    static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_AUDIO_ITEM = P + "extra.AUDIO_ITEM";
    static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = P + "broadcast.ERROR";
    // Sent after PAUSE_IF_PLAYING paused a track, with the paused item, so it can be resumed.
    static final String BROADCAST_PAUSED = P + "broadcast.PAUSED";

    // The running service, for the playlist managers' static calls.
    private static volatile AudioService instance;

    // The start offset in ms of the next prepared track, used when continuePlayback is set.
    public volatile int resumePosition;

    /**
     * Bound clients get this binder and call the public getters and setters below directly.
     */
    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    /**
     * Posts from playlistLoaded land on the main thread, the same thread onStartCommand runs on,
     * so the non-volatile pending fields are touched from one thread only.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private volatile Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile AudioItem currentItem;
    private volatile Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Set by a client through setContinuePlayback. The next onPrepared reads it once and then
     * clears it.
     */
    private boolean continuePlayback;
    // A PLAY for a playlist the service does not hold waits here until that playlist is loaded.
    private String pendingPlaylistId;
    /**
     * Holds a real index only while pendingPlaylistId is set.
     */
    private int pendingTrackIndex = -1;

    // Called by a playlist manager's worker thread with a playlist it read from its file.
    static void playlistLoaded(final Playlist loaded) {
        // Reads the volatile field once, so the service used in the post is the same one that was
        // checked.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistLoaded(loaded);
                }
            });
        }
    }

    // Called with the playlist as it was before expanding. The screen hands the expanded one over
    // itself, so the service keeps what it plays.
    static void playlistExpanded(Playlist source) {
    }

    private void onPlaylistLoaded(Playlist loaded) {
        // A loaded playlist that is not the one awaited is dropped. Example: a PLAY for "b" and
        // then a PLAY for "c" leave "c" pending, so when "b" arrives it is ignored.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            // The repeat mode chosen while no list was held carries over to the loaded list.
            loaded.repeatMode = repeatMode;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Lets the static playlistLoaded reach the running service.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields no action, so it matches no branch and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // If next reports no move, the current player is left as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            if (state == PlaybackState.Playing) {
                pause();
                Intent paused = new Intent(BROADCAST_PAUSED);
                paused.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the paused item, so a later PLAY_IF_PAUSED can be checked against it
                // with isSameTrack.
                paused.putExtra(EXTRA_AUDIO_ITEM, currentItem);
                broadcastManager.sendBroadcast(paused);
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // Resumes only if the paused track is still the one named. Once another track has
            // taken its place, the request does nothing.
            if (state == PlaybackState.Paused && currentItem != null && currentItem.isSameTrack(item)) {
                resume();
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed with no
        // pending starts.
        return START_NOT_STICKY;
    }

    // A PLAY naming another playlist than the one held loads that playlist first, through the
    // manager's load intent it carries. A PLAY of the paused track resumes it.
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: while holding playlist "a", a PLAY with id "b" takes the load path. A PLAY with
        // no id plays the index in the list already held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the PLAY is dropped, because the return below follows either
            // way.
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled intent will never deliver a playlist, so nothing is left
                    // waiting.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        // Resumes only when the index is already current and the paused item is that index's
        // track. Otherwise a new player starts the track from its beginning.
        if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
            resume();
        } else {
            play(index);
        }
    }

    private void play(int index) {
        Playlist list = playlist;
        // A bad index or a missing list does nothing, and whatever is playing keeps playing.
        if (list == null || !list.isValidIndex(index)) {
            return;
        }
        list.setCurrentIndex(index);
        AudioItem item = list.getItem(index);
        // The old player is released before the new one is made, so only one player exists and the
        // old listeners go with it.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A client's resumePosition applies only when continuePlayback is set. Both are
                // cleared here, so the following track starts at 0.
                if (continuePlayback && resumePosition > 0) {
                    mp.seekTo(resumePosition);
                }
                continuePlayback = false;
                resumePosition = 0;
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Playlist current = playlist;
                // When the playlist yields no next track, stop releases the player and reports
                // Stopped.
                if (current != null && current.next(Playlist.AdvanceReason.TRACK_END)) {
                    play(current.getCurrentIndex());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion and advance the list.
                return true;
            }
        });
        // The Preparing state goes out before the track-changed and text broadcasts.
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(P + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        send(text);
        try {
            if (item.isAsset()) {
                String folder = list.audioFolder;
                // Example: folder "music" and url "a.mp3" give "music/a.mp3". A null or empty
                // folder gives "a.mp3".
                String path = (folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url;
                // The descriptor may be closed once setDataSource returns, so try-with-resources
                // closes it at once.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.url);
            }
            // Returns at once. onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // The RuntimeException branch also catches the IllegalStateException or
            // IllegalArgumentException that setDataSource can throw.
            fail();
        }
    }

    private void fail() {
        // The item is captured before release, because its title goes into the error message. The
        // title is "" when there is no item.
        AudioItem item = currentItem;
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(P + "extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play, item != null ? item.title : ""));
        send(error);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // Guarded by the Playing state, so player is set here.
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // There is no state check here. Both callers confirm Paused first.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        // Skips a second Stopped broadcast when the service is already stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // The playlist takes the state before the broadcast, so list rows redrawn on it are current.
    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            list.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(P + "extra.STATE", newState.name());
        // Reports STREAM's ordinal for every track, assets included.
        intent.putExtra(P + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        send(intent);
    }

    private void send(Intent intent) {
        // Because every broadcast carries CATEGORY_DEFAULT, a receiver's filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the field only if it still points here, so a newer instance is not unset.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // Takes the list without starting playback; a new list carries on with the track playing.
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (newPlaylist != null) {
            // The new list takes the current state at once instead of waiting for the next
            // setState.
            newPlaylist.playerState = state;
        }
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    // True while the current track comes from the network rather than the app's assets.
    public boolean isStreaming() {
        AudioItem item = currentItem;
        return isPrepared() && item != null && !item.isAsset();
    }

    // -1 before a track is prepared.
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(P + "extra.SEEK_POSITION", position);
            send(intent);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    // The current track's title, or "" while stopped.
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        return (state != PlaybackState.Stopped && item != null && item.title != null) ? item.title : "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        // With no playlist held, the service's own mode is returned. onPlaylistLoaded later copies
        // that mode into the loaded list.
        return list != null ? list.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept on the service as well, so a playlist loaded later inherits it.
        repeatMode = mode;
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
