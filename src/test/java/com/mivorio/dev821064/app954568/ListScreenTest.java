/*
 * Runs the same tests once for each class in Built.LIST_SCREENS, each a MivorioActivity whose
 * resources hold track arrays named after its simple name. Each test starts a StreamServer, sets
 * up the activity through a controller, reads the screen's files, titles and descriptions arrays,
 * and calls AppHost.run() after each step that may leave work pending. The tests cover the list
 * contents and reload from the saved JSON file, track info for an asset with shadowed tags, a live
 * stream's server status, and the toast-then-own-data path when the server is down. Track info
 * arrives from another thread, so awaitInfoDialog polls for a dialog or a toast.
 */
package com.mivorio.dev821064.app954568;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import standin.StreamServer;

// Each list screen: its own list, and track info through its own callbacks.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ListScreenTest {
    /**
     * Each parameter pair is the screen's simple name, used as the run's label and as the resource
     * and file prefix, and the class itself.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> screen : Built.LIST_SCREENS) {
            screens.add(new Object[] {screen.getSimpleName(), screen});
        }
        return screens;
    }

    private final String id;
    private final Class<? extends MivorioActivity> screenClass;
    private AppHost host;
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity activity;
    private StreamServer server;
    private String[] files;
    private String[] titles;
    private String[] descriptions;

    public ListScreenTest(String id, Class<?> screenClass) {
        this.id = id;
        // asSubclass throws ClassCastException at once if a listed class is not a MivorioActivity.
        this.screenClass = screenClass.asSubclass(MivorioActivity.class);
    }

    @Before
    public void setUp() throws Exception {
        server = new StreamServer();
        server.start();
        host = new AppHost();
        start();
        files = array("files");
        titles = array("titles");
        descriptions = array("descriptions");
    }

    @After
    public void tearDown() {
        server.stop();
        // Resetting DataSource drops the file-descriptor transform set by the asset test so it
        // cannot affect later runs.
        DataSource.reset();
    }

    private void start() {
        controller = Robolectric.buildActivity(screenClass).setup();
        activity = controller.get();
        host.run();
    }

    /**
     * Looks the array up by name, for example "Audio515972_track_titles"; if it is missing,
     * getIdentifier returns 0 and getStringArray throws.
     */
    private String[] array(String name) {
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(
                id + "_track_" + name, "array", activity.getPackageName()));
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so this only
     * works for visible positions.
     */
    private String rowTitle(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title))
                .getText().toString();
    }

    private void trackInfo(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        // The item id carries the row position and the group id is 6; after the screen handles the
        // choice, the host is run so its follow-up work proceeds.
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        host.run();
    }

    // Dialog 2 or the toast, once the track-info task has reported on its real thread.
    private AlertDialog awaitInfoDialog() throws InterruptedException {
        // Up to 2000 rounds of host.run() with 10 ms sleeps, about 20 seconds, before failing the
        // test.
        for (int i = 0; i < 2000; i++) {
            host.run();
            // A showing AlertDialog is the success path; a toast returns null, so callers tell the
            // error path by a null result.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
            if (ShadowToast.getLatestToast() != null) {
                return null;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info");
    }

    private static String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A view that is not VISIBLE yields null, which lets tests assert that a field is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    // The pieces of Audio515979 and Audio516169 show a file's genre and the item's location where
    // the others show its year and description.
    private boolean showsGenreAndLocation() {
        // Compares Class objects by identity, so only these two exact classes choose the genre and
        // location layout.
        return screenClass == Audio515979.class || screenClass == Audio516169.class;
    }

    // The item's own row under the tags and the status.
    private void assertItemRow(Dialog info, int position) {
        if (showsGenreAndLocation()) {
            assertNull(dialogText(info, R.id.description_text));
            assertEquals(files[position], dialogText(info, R.id.location_text));
        } else {
            assertEquals(descriptions[position], dialogText(info, R.id.description_text));
        }
    }

    /**
     * The adapter's items match the titles array in order, and the first bound row shows
     * titles[0].
     */
    @Test
    public void theListShowsItsOwnPlaylistWhichALaterStartLoads() throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        assertEquals(titles.length, adapter.getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((AudioItem) adapter.getItem(i)).title);
        }
        assertEquals(titles[0], rowTitle(0));
        File saved = new File(activity.getFilesDir(), id + "_playlist.json");
        // The saved file is read only after destroy, so the screen has written it by then.
        controller.pause().stop().destroy();
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Only the JSON file is changed; a fresh start showing "Saved tone" proves the list is
        // loaded from the file, not the resources.
        Files.write(saved.toPath(), json.replace(titles[0], "Saved tone").getBytes(StandardCharsets.UTF_8));
        start();
        assertEquals("Saved tone", rowTitle(0));
    }

    @Test
    public void trackInfoOfAnAssetShowsTheItemAndItsTags() throws Exception {
        // Every asset the screen opens reads as this one source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The transform maps every descriptor-based source to the key "asset", so these four tags
        // apply to whichever asset file the screen opens.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bars Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far Album");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_GENRE, "Chimes");
        trackInfo(0);
        AlertDialog info = awaitInfoDialog();
        assertEquals(titles[0], dialogText(info, R.id.title_text));
        assertEquals("Bars Band", dialogText(info, R.id.artist_text));
        assertEquals("Far Album", dialogText(info, R.id.album_text));
        // Screens that show genre and location hide the year, and the others hide the genre.
        assertEquals(showsGenreAndLocation() ? null : "1999", dialogText(info, R.id.year_text));
        assertEquals(showsGenreAndLocation() ? "Chimes" : null, dialogText(info, R.id.genre_text));
        assertNull(dialogText(info, R.id.shoutcast_text));
        assertItemRow(info, 0);
    }

    @Test
    public void liveStreamInfoShowsItsServersStatus() throws Exception {
        // Row 4 is treated as the live stream served by StreamServer.
        trackInfo(4);
        AlertDialog info = awaitInfoDialog();
        String separator = System.getProperty("line.separator");
        // The title is the item's title, two line separators, then the stream's tone name.
        assertEquals(titles[4] + separator + separator + StreamServer.TONE_NAME, dialogText(info, R.id.title_text));
        assertTrue(dialogText(info, R.id.shoutcast_text).startsWith("Server online"));
        assertItemRow(info, 4);
    }

    // The failed url is not asked again: the next try shows the item's own data at once.
    @Test
    public void aFailingServerGivesTheErrorToastThenTheItemsOwnData() throws Exception {
        // With the server down, the status request fails, and the screen shows the error toast
        // instead of a dialog.
        server.stop();
        trackInfo(4);
        assertNull(awaitInfoDialog());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        // The old toast is cleared so the next awaitInfoDialog does not return null at once.
        ShadowToast.reset();
        trackInfo(4);
        // The second request shows the item's own title with no status line, without a new failed
        // request first.
        AlertDialog info = awaitInfoDialog();
        assertEquals(titles[4], dialogText(info, R.id.title_text));
        assertNull(dialogText(info, R.id.shoutcast_text));
        assertItemRow(info, 4);
    }
}
