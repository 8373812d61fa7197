package com.mivorio.dev821064.app954568;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String PREFIX = "com.mivorio.dev821064.app954568.Audio515972.PlaylistManager.";
    static final String EXTRA = "com.mivorio.dev821064.app954568.PlaylistManager.extra.";
    static final String FILE = "Audio515972_playlist.json";

    private Context context;
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                received.add(intent.getAction().substring((PREFIX + "broadcast.").length())
                        + (status != null ? " " + status : ""));
            }
        }, filter);
        Audio515972_PlaylistManager.setSharedPlaylist(null);
    }

    private static Audio515972_PlaylistManager manager() {
        return Robolectric.buildService(Audio515972_PlaylistManager.class).create().get();
    }

    private void handle(Audio515972_PlaylistManager manager, Intent intent) {
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // What the screen's expandPlaylist sends.
    static void expand(Context context) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.prefix = "Audio515972/playlist_954568_821064_515972";
        builder.ownerClassName = "com.mivorio.dev821064.app954568.Audio515972";
        Audio515972_PlaylistManager.setSharedPlaylist(builder.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio515972_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio515972_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio515972_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio515972_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        Robolectric.buildService(Audio515972_PlaylistManager.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent load(long maxAgeMillis) {
        Intent intent = new Intent(PREFIX + "action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    @Test
    public void expandSavesThePlaylistAndALaterLoadReadsItBack() {
        expand(context);
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
        assertTrue(new File(context.getFilesDir(), FILE).exists());
        Playlist expanded = Audio515972_PlaylistManager.getSharedPlaylist();
        assertEquals(5, expanded.size());
        assertEquals(PlaylistStatus.SAVED, Audio515972_PlaylistManager.readStatus(
                (android.content.ContextWrapper) context));

        Audio515972_PlaylistManager.setSharedPlaylist(null);
        received.clear();
        handle(manager(), load(86400000L));

        assertEquals(List.of("PLAYLIST_LOADED"), received);
        Playlist loaded = Audio515972_PlaylistManager.getSharedPlaylist();
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isEqualTo(expanded));
        assertEquals("Audio515972/playlist_954568_821064_515972", loaded.audioFolder);
        assertEquals(AudioItem.TrackType.STREAM, loaded.getItem(4).type);
    }

    @Test
    public void loadReportsStaleAndMissingFiles() throws Exception {
        handle(manager(), load(86400000L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), received);

        expand(context);
        File file = new File(context.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Saved 25 hours ago.
        json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        received.clear();
        handle(manager(), load(86400000L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), received);

        // A max age of 0 turns the check off.
        received.clear();
        handle(manager(), Audio515972_PlaylistManager.createLoadIntent(context, FILE));
        assertEquals(List.of("PLAYLIST_LOADED"), received);
    }

    @Test
    public void expandWithoutALoadedPlaylistFails() {
        handle(manager(), new Intent(PREFIX + "action.EXPAND"));
        assertEquals(List.of("ERROR ERROR_EXPANDING"), received);
    }

    @Test
    public void cancelStopsLaterWork() {
        expand(context);
        received.clear();
        Audio515972_PlaylistManager manager = manager();
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        handle(manager, load(0));
        assertEquals(List.of("ERROR CANCELLED_LOADING"), received);
        assertFalse(Audio515972_PlaylistManager.isLoading((android.content.ContextWrapper) context));
    }
}
