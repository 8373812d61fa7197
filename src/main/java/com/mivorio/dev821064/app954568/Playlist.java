package com.mivorio.dev821064.app954568;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a shuffle order and a repeat mode. Playlists are
 * built by PlaylistExpander and stored by PlaylistLoader; the screen and AudioService may share one
 * instance, so both see the same current track.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    // MANUAL is a user's skip; TRACK_END is the player reaching the end of a track.
    public enum AdvanceReason { MANUAL, TRACK_END }

    private static final Random random = new Random();

    // The owner screen's class name; it identifies the playlist.
    public String id;
    public String title;
    // Asset items are opened as audioFolder + "/" + url.
    public String audioFolder;
    public String author;
    public String album;
    public String description;
    public String artwork;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    // The play order: positions into items. Sequential until shuffled.
    private int[] order;
    private volatile int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    // True when the screen's arrays hold tracks, so the playlist is expanded and stored by the
    // playlist manager instead of being built at once.
    public static boolean resourcesLoaded(Context context, int trackTypesRes, int trackFilesRes) {
        try {
            Resources res = context.getResources();
            String[] types = res.getStringArray(trackTypesRes);
            String[] files = res.getStringArray(trackFilesRes);
            return files.length > 0 && types.length == files.length;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    // Playlist keeps no comparison cache, so there is nothing to refresh before comparing.
    public static void refreshState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    // The key the cache service stores a track's position under.
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    // Moves to the next track of the play order and returns false when there is none. At a track's
    // end ONE_TRACK repeats it; past the last track only ALL_TRACKS starts over.
    public synchronized boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int position = orderPosition() + 1;
        if (position >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order[position];
        return true;
    }

    // Moves to the previous track of the play order; before the first only ALL_TRACKS wraps.
    public synchronized boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = currentIndex == -1 ? 0 : orderPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = order.length - 1;
        }
        currentIndex = order[position];
        return true;
    }

    // A new random play order; the list itself keeps its order.
    public synchronized void shuffle() {
        int[] shuffled = order.clone();
        for (int i = shuffled.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = swap;
        }
        order = shuffled;
    }

    // -1 when there is no current track, so the next one is the first of the order.
    private int orderPosition() {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    public boolean sharesOrderWith(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    // The same logical playlist: the same owner.
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    // The same playlist holding the same tracks in the same order.
    public boolean isEqualTo(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        List<AudioItem> otherItems = ((Playlist) other).items;
        if (otherItems.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(otherItems.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from the screen's four resource arrays. The playlist manager runs it on its
     * worker thread, and may cancel it from the main thread.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        // The asset folder, which also titles the playlist.
        public String prefix;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        // Becomes the playlist's id.
        public String ownerClassName;
        public String author;
        public String album;
        public String description;
        public String artwork;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            ownerClassName = id;
            prefix = title;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int trackTypesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
        }

        // One track per file; a missing title, description or type is left empty.
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        null, null, null, AudioItem.TrackType.fromWord(entry(trackTypes, i))));
            }
            return this;
        }

        private static String entry(String[] values, int index) {
            return (values != null && index < values.length) ? values[index] : null;
        }

        // Null once cancelled.
        public Playlist build() {
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.DONE;
            Playlist playlist = new Playlist(tracks);
            playlist.id = ownerClassName;
            playlist.title = prefix;
            playlist.audioFolder = prefix;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.album = album;
            playlist.description = description;
            playlist.artwork = artwork;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads and writes one playlist file (JSON) in the app's private files. The file holds the time
     * it was saved, which the manager compares for staleness. Cancelling is done by setting state.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;

        private Playlist playlist;
        private JSONObject loaded;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        // Throws FileNotFoundException for a missing file; a file that does not parse marks the
        // loader failed.
        public void open(Context context, String filename) throws IOException {
            begin();
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
            try {
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                loaded = json.getJSONObject("playlist");
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONArray array = loaded.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    items.add(new AudioItem(item.optString("url", null), item.optString("title", null),
                            item.optString("description", null), item.optString("artist", null),
                            item.optString("album", null), item.optString("year", null),
                            AudioItem.TrackType.valueOf(item.getString("type"))));
                }
                Playlist result = new Playlist(items);
                result.id = loaded.optString("id", null);
                result.title = loaded.optString("title", null);
                result.audioFolder = loaded.optString("audioFolder", null);
                result.author = loaded.optString("author", null);
                result.album = loaded.optString("album", null);
                result.description = loaded.optString("description", null);
                result.artwork = loaded.optString("artwork", null);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            begin();
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("playlist", toJson(playlist));
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Unable to write the playlist", e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items) {
                array.put(new JSONObject()
                        .put("url", item.url)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("type", item.type.name()));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("audioFolder", playlist.audioFolder)
                    .put("author", playlist.author)
                    .put("album", playlist.album)
                    .put("description", playlist.description)
                    .put("artwork", playlist.artwork)
                    .put("items", array);
        }

        // A cancel that arrived first is kept.
        private synchronized void begin() {
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
        }

        private synchronized void finish(LoaderState result) {
            if (state != LoaderState.CANCELLED) {
                state = result;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
