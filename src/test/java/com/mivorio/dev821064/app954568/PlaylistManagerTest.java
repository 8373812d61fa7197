/*
 * Runs the same Robolectric tests against each manager class in Built.MANAGERS, feeding each
 * IntentService LOAD, EXPAND and CANCEL intents and recording the local broadcasts it sends back.
 * setUp registers a receiver for the five broadcast actions under the manager's own prefix and
 * clears the manager's static playlist, so each test starts with no playlist in memory. Each
 * manager names its static members in its own way, so the shared playlist, its status and its
 * load-intent builder are reached through Rendition.call by signature alone. After each intent is
 * handled, the main looper is idled so broadcasts posted there reach the receiver before the
 * assertions run.
 */
package com.mivorio.dev821064.app954568;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

// Every built playlist manager, each on its own playlist file and broadcast prefix.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package name with a trailing dot; both the extra keys and each manager's action prefix are
     * built by appending to it.
     */
    static final String P = "com.mivorio.dev821064.app954568.";
    /**
     * Extra keys share one prefix across all managers, unlike actions, which carry the screen id;
     * the status extra, for example, is EXTRA + "STATUS".
     */
    static final String EXTRA = P + "PlaylistManager.extra.";

    /**
     * The first element of each parameter array is the manager's simple name, which labels each
     * run.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        for (Class<?> manager : Built.MANAGERS) {
            managers.add(new Object[] {manager.getSimpleName(), manager});
        }
        return managers;
    }

    /**
     * The cast in the constructor assumes every entry of Built.MANAGERS extends IntentService.
     */
    private final Class<? extends IntentService> managerClass;
    private final String id;
    /**
     * Action prefix unique to this manager: for a class named "Audio515972_PlaylistManager", id is
     * "Audio515972" and the prefix is P + "Audio515972.PlaylistManager.".
     */
    private final String prefix;
    /**
     * expandIntent asks the manager to save to this same file name, so a later load reads what the
     * expand wrote.
     */
    private final String file;
    private Context context;
    /**
     * Broadcasts in arrival order, each stored as the bare action name plus, when present, a space
     * and the STATUS extra, e.g. "PLAYLIST_NOT_LOADED NOT_FOUND".
     */
    private final List<String> received = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String name, Class<?> managerClass) {
        this.managerClass = (Class<? extends IntentService>) managerClass;
        id = id(managerClass);
        prefix = prefix(managerClass);
        file = id + "_playlist.json";
    }

    // The screen a manager is named after.
    static String id(Class<?> managerClass) {
        String name = managerClass.getSimpleName();
        // indexOf gives -1 when the name has no underscore, and substring(0, -1) then throws, so
        // every manager name must contain one.
        return name.substring(0, name.indexOf('_'));
    }

    static String prefix(Class<?> managerClass) {
        return P + id(managerClass) + ".PlaylistManager.";
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent that carries CATEGORY_DEFAULT matches the filter only if the filter lists that
        // category too; intents without categories still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Cuts the prefix and "broadcast." off the action, leaving a name such as
                // "PLAYLIST_SAVED".
                received.add(intent.getAction().substring((prefix + "broadcast.").length())
                        + (status != null ? " " + status : ""));
            }
        }, filter);
        // Clears the manager's static playlist so each test begins with none in memory.
        setShared(managerClass, null);
    }

    /**
     * Matches the manager's one static void method taking a Playlist; passing null clears the
     * playlist.
     */
    static void setShared(Class<?> managerClass, Playlist playlist) {
        Rendition.call(managerClass, void.class, new Class<?>[] {Playlist.class}, playlist);
    }

    /**
     * Matches the manager's one static method that takes no arguments and returns a Playlist.
     */
    static Playlist shared(Class<?> managerClass) {
        return (Playlist) Rendition.call(managerClass, Playlist.class, new Class<?>[0]);
    }

    /**
     * The matching is by assignability, so the manager's method may declare ContextWrapper or a
     * supertype such as Context as its parameter.
     */
    static PlaylistStatus status(Class<?> managerClass, Context context) {
        return (PlaylistStatus) Rendition.call(managerClass, PlaylistStatus.class,
                new Class<?>[] {ContextWrapper.class}, context);
    }

    /**
     * Each call creates a new service instance, so any state a test needs across calls is static,
     * unless the same instance is reused as in cancelStopsLaterWork.
     */
    private IntentService manager() {
        return Robolectric.buildService(managerClass).create().get();
    }

    /**
     * AppHost.handle delivers the intent to the service; idling the main looper afterwards lets
     * the posted broadcasts reach the receiver.
     */
    private void handle(IntentService manager, Intent intent) {
        AppHost.handle(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The asset folder the screens name.
    static String folder(String id) {
        // For id "Audio515972" this gives "Audio515972/playlist_954568_821064_515972", taking the
        // digits after the five-character "Audio" start.
        return id + "/playlist_954568_821064_" + id.substring("Audio".length());
    }

    // The screen's arrays, or Audio515972's for a manager whose screen is not in the app.
    private static int array(Context context, String id, String name) {
        // getIdentifier returns 0 when no resource has the name, and that 0 selects the fallback.
        int res = context.getResources().getIdentifier(id + "_track_" + name, "array", context.getPackageName());
        return res != 0 ? res
                : context.getResources().getIdentifier("Audio515972_track_" + name, "array", context.getPackageName());
    }

    // What a screen's expandPlaylist sends.
    static void expand(Context context, Class<? extends IntentService> managerClass) {
        // Static counterpart of handle: a fresh service gets the expand intent, then the main
        // looper is idled.
        AppHost.handle(Robolectric.buildService(managerClass).create().get(), expandIntent(context, managerClass));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent expandIntent(Context context, Class<? extends IntentService> managerClass) {
        String id = id(managerClass);
        // Seeds the manager's static playlist with one built for the screen's asset folder and
        // owner name; EXPAND works on that playlist, and without it the manager sends
        // ERROR_EXPANDING, as expandWithoutALoadedPlaylistFails shows.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.prefix = folder(id);
        builder.ownerClassName = P + id;
        setShared(managerClass, builder.build());
        Intent intent = new Intent(prefix(managerClass) + "action.EXPAND");
        // Resource ids of the four parallel arrays of files, titles, descriptions and track types
        // that the expand reads.
        intent.putExtra(EXTRA + "FILES_RES_ID", array(context, id, "files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array(context, id, "titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(context, id, "descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(context, id, "types"));
        intent.putExtra(EXTRA + "FILENAME", id + "_playlist.json");
        // Makes the manager write the file after expanding, which produces the second broadcast,
        // PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent load(long maxAgeMillis) {
        Intent intent = new Intent(prefix + "action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", file);
        // Maximum age in milliseconds; 86400000 is 24 hours, which the 25-hour-old timestamp in
        // loadReportsStaleAndMissingFiles exceeds.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    @Test
    public void expandSavesThePlaylistAndALaterLoadReadsItBack() {
        expand(context, managerClass);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
        assertTrue(new File(context.getFilesDir(), file).exists());
        Playlist expanded = shared(managerClass);
        // The five items come from the screen's arrays; item 4 is the stream whose type is checked
        // after the reload.
        assertEquals(5, expanded.size());
        assertEquals(PlaylistStatus.SAVED, status(managerClass, context));

        // With the shared playlist and the log cleared, the load below is the only source of both
        // the playlist and the broadcasts.
        setShared(managerClass, null);
        received.clear();
        handle(manager(), load(86400000L));

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received);
        Playlist loaded = shared(managerClass);
        // The load builds a new Playlist from the file instead of reusing the expanded one, yet
        // its content and audio folder are the same.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isEqualTo(expanded));
        assertEquals(folder(id), loaded.audioFolder);
        assertEquals(AudioItem.TrackType.STREAM, loaded.getItem(4).type);
    }

    @Test
    public void loadReportsStaleAndMissingFiles() throws Exception {
        // Nothing has been saved yet in this test, so the file is missing.
        handle(manager(), load(86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), received);

        expand(context, managerClass);
        File saved = new File(context.getFilesDir(), file);
        // Parses the saved file so its timestamp field can be overwritten.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Saved 25 hours ago.
        json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        // 25 × 60 × 60 × 1000 = 90,000,000 ms, past the 86,400,000 ms maximum age, so the next
        // load reports STALE.
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        received.clear();
        handle(manager(), load(86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), received);

        // A max age of 0 turns the check off.
        received.clear();
        // The load request comes from the manager's one static method that takes a Context and a
        // String and returns an Intent.
        handle(manager(), (Intent) Rendition.call(managerClass, Intent.class,
                new Class<?>[] {Context.class, String.class}, context, file));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received);

        // A file that does not parse ends the load as an error, not as a load still running.
        Files.write(saved.toPath(), "{".getBytes(StandardCharsets.UTF_8));
        received.clear();
        handle(manager(), load(86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), received);
        // The failed parse also leaves the manager's status at ERROR_LOADING.
        assertEquals(PlaylistStatus.ERROR_LOADING, status(managerClass, context));
    }

    @Test
    public void expandWithoutALoadedPlaylistFails() {
        // setUp cleared the playlist and this intent carries no extras, so the expand has nothing
        // to work on.
        handle(manager(), new Intent(prefix + "action.EXPAND"));
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), received);
    }

    @Test
    public void cancelStopsLaterWork() {
        expand(context, managerClass);
        received.clear();
        IntentService manager = manager();
        // The cancel goes in through onStartCommand on the same instance that then handles the
        // load; with max age 0 the load reports CANCELLED_LOADING instead of loading.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        handle(manager, load(0));
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), received);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status(managerClass, context));

        // So is an expand, once.
        received.clear();
        // Still the same instance, so the earlier cancel also stops this expand, which reports
        // CANCELLED_EXPANDING.
        handle(manager, expandIntent(context, managerClass));
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), received);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(managerClass, context));
    }
}
