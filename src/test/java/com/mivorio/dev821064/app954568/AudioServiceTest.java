/*
 * Drives AudioService under Robolectric by handing intents straight to onStartCommand, then checks
 * both the service's getters and the local broadcasts it sends. setUp makes every media source
 * report a 3000 ms duration and starts listening for six broadcast actions before the service
 * exists. It then builds a five-track playlist from resource arrays. send() runs one command and
 * idles the main looper so posted callbacks and broadcasts land before the assertions;
 * finishTrack() moves the looper clock past a track's end. The tests cover transport commands,
 * repeat and shuffle advance, conditional pause and resume, loading through the playlist manager,
 * playback errors and parcelling.
 */
package com.mivorio.dev821064.app954568;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every action, extra and broadcast name is built by appending to this prefix, so the joined
     * strings must match the app's names exactly or intents and filters silently miss.
     */
    private static final String P = "com.mivorio.dev821064.app954568.";

    private Context context;
    private AudioService service;
    private Playlist playlist;
    /**
     * Filled in arrival order by the receiver from setUp; tests clear it to look only at
     * broadcasts sent after a chosen point.
     */
    private List<Intent> received;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Every track lasts 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Registering before the service is built means no broadcast from any later step can be
        // missed.
        received = Broadcasts.listen(context, P + "broadcast.STATE_CHANGED", P + "broadcast.POSITION_CHANGED",
                P + "broadcast.NOW_PLAYING_TEXT_CHANGED", P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR",
                P + "broadcast.PAUSED");
        service = Robolectric.buildService(AudioService.class).create().get();
        // prefix and ownerClassName are set on the expander before fromResources reads the four
        // resource arrays of files, titles, descriptions and types.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.prefix = "Audio515972/playlist_954568_821064_515972";
        builder.ownerClassName = "com.mivorio.dev821064.app954568.Audio515972";
        playlist = builder.fromResources(context, R.array.Audio515972_track_files,
                R.array.Audio515972_track_titles, R.array.Audio515972_track_descriptions,
                R.array.Audio515972_track_types).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(P + "audio.action." + action);
        // A negative index means the intent carries no TRACK_INDEX extra at all, which is how
        // PAUSE, NEXT, PREVIOUS and STOP are sent.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Local broadcasts and anything the service posts run on the main looper, so without this
        // idle the assertions would see the state from before the command.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps only the STATE extra of STATE_CHANGED broadcasts, in the order they arrived, and
     * ignores position, text, track and error broadcasts.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Track 1 is titled "Middle tone". After STOP the service reports a duration of -1 and an
     * empty now-playing text rather than keeping the last track's values.
     */
    @Test
    public void playsAnAssetTrackAndFollowsPauseResumeAndStop() {
        service.setPlaylist(playlist);
        send("PLAY", 1);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertTrue(service.isPlaying());
        assertEquals(3000, service.getDuration());
        assertEquals("Middle tone", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertFalse(service.isStreaming());

        // From here on states() sees only the pause, resume and stop transitions, which is why it
        // expects exactly three.
        received.clear();
        send("PAUSE", -1);
        // seekTo is a direct call rather than a command, so the looper is idled by hand to deliver
        // its position broadcast.
        service.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getPosition());
        assertEquals(1500, received.get(received.size() - 1).getIntExtra(P + "extra.SEEK_POSITION", 0));
        // Play on the paused track resumes it where it was.
        send("PLAY", 1);
        // At least 1500 rather than exactly, since resumed playback may already have moved on.
        assertTrue(service.getPosition() >= 1500);
        send("STOP", -1);
        assertEquals(List.of("Paused", "Playing", "Stopped"), states());
        assertEquals(-1, service.getDuration());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        service.setPlaylist(playlist);
        send("PLAY", 0);
        send("NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Middle tone", service.getCurrentItem().title);
        send("PREVIOUS", -1);
        assertEquals(0, playlist.getCurrentIndex());
        // Before the first track only ALL_TRACKS wraps.
        send("PREVIOUS", -1);
        // With the default repeat mode, PREVIOUS at index 0 stays at 0; only after switching to
        // ALL_TRACKS does it wrap to the last index, 4.
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PREVIOUS", -1);
        assertEquals(4, playlist.getCurrentIndex());
    }

    /**
     * 3100 ms is 100 ms past the 3000 ms duration set in setUp, enough for the shadow player to
     * complete the track and the service to handle its end.
     */
    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    }

    /**
     * A repeat mode changed during playback takes effect at the next track end: ONE_TRACK replays
     * index 2, then OFF moves 2 to 3.
     */
    @Test
    public void advancesAtTrackEndAsTheRepeatModeSays() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 2);
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        assertEquals(3, playlist.getCurrentIndex());

        // OFF stops after the last track, ALL_TRACKS starts over.
        send("PLAY", 4);
        // At the last index 4, OFF ends in Stopped; the same end under ALL_TRACKS wraps to index 0
        // and keeps playing.
        finishTrack();
        assertTrue(service.isStopped());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 4);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffledPlaylistAdvancesInItsOwnOrder() {
        playlist.shuffle();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.setPlaylist(playlist);
        // The first track of the shuffled order.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        // next(MANUAL) on the shuffled playlist picks the first index of its order, and PLAY is
        // sent with that index so playback starts there.
        send("PLAY", playlist.getCurrentIndex());
        List<Integer> visited = new ArrayList<>();
        visited.add(playlist.getCurrentIndex());
        for (int i = 0; i < 4; i++) {
            finishTrack();
            visited.add(playlist.getCurrentIndex());
        }
        // One start plus four track ends records five indexes; this fifth end runs past the end of
        // the shuffled order with the repeat mode left as built.
        finishTrack();
        // Every track once, then the end of the order.
        assertEquals(5, visited.stream().distinct().count());
        assertTrue(service.isStopped());
    }

    @Test
    public void pauseIfPlayingReportsTheItemAndPlayIfPausedResumesOnlyThatItem() {
        service.setPlaylist(playlist);
        // With nothing playing, PAUSE_IF_PLAYING changes nothing and sends no broadcast at all.
        send("PAUSE_IF_PLAYING", -1);
        assertTrue(received.isEmpty());

        send("PLAY", 0);
        received.clear();
        send("PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        // The last broadcast after the pause carries the paused AudioItem, here track 0, "Low
        // tone".
        AudioItem paused = received.get(received.size() - 1).getParcelableExtra(P + "extra.AUDIO_ITEM");
        assertEquals("Low tone", paused.title);

        // These commands are checked without idling the looper, so the pause and resume decisions
        // hold as soon as onStartCommand returns; a different item (track 1) leaves playback
        // paused.
        Intent other = new Intent(P + "audio.action.PLAY_IF_PAUSED");
        other.putExtra(P + "extra.AUDIO_ITEM", playlist.getItem(1));
        service.onStartCommand(other, 0, 1);
        assertTrue(service.isPaused());

        Intent same = new Intent(P + "audio.action.PLAY_IF_PAUSED");
        same.putExtra(P + "extra.AUDIO_ITEM", paused);
        service.onStartCommand(same, 0, 1);
        assertTrue(service.isPlaying());
    }

    /**
     * The PLAY names a playlist id and carries a PendingIntent for loading it; the service has no
     * playlist yet, so it has to start that load before it can play index 2.
     */
    @Test
    public void playForAnotherPlaylistLoadsItThroughTheManagerFirst() {
        PlaylistManagerTest.expand(context, Audio515972_PlaylistManager.class);
        Intent load = Audio515972_PlaylistManager.createLoadIntent(context, "Audio515972_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY");
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.PLAYLIST_ID", "com.mivorio.dev821064.app954568.Audio515972");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        // Right after the command no playlist is set; it arrives only once the manager has handled
        // the load.
        assertNull(service.getPlaylist());

        // getNextStartedService returns the load intent that the PendingIntent started; the test
        // runs the manager's onHandleIntent on it by hand and idles the looper so the result
        // reaches the service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(Audio515972_PlaylistManager.class).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(service.getPlaylist());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void unplayableTrackReportsAnError() {
        // addException makes setting this URL as a data source throw an IOException, so track 3
        // ("Remote tone") fails while being prepared.
        ShadowMediaPlayer.addException(
                org.robolectric.shadows.util.DataSource.toDataSource("http://127.0.0.1:8765/tone.wav"),
                new java.io.IOException("unreachable"));
        service.setPlaylist(playlist);
        send("PLAY", 3);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Remote tone",
                received.get(received.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    /**
     * A STREAM item written and read back keeps its identity, year and live-stream type, and a
     * live stream reports itself as not cacheable.
     */
    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1:8765/stream", "Live", "d", "a", "b", "1999",
                AudioItem.TrackType.STREAM);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel to its start; without it createFromParcel would read from the end of
        // the written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameTrack(item));
        assertEquals("1999", copy.year);
        assertTrue(copy.type.isLiveStream());
        assertFalse(copy.isCacheable());
    }
}
