package com.mivorio.dev821064.app954568;

/**
 * What the track-info dialog shows beside the item's own data: a live stream server's status (online
 * flag, listener counts, bitrate, song title) or what a file's tags give (song title, bitrate, and
 * the file's own title, artist, album, year and genre; empty for a stream's status).
 */
public class TrackInfo2 {
    // The screen tells "no info" by comparing against this very instance.
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "", null, null, null, null, null);

    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    TrackInfo2(int online, int currentListeners, int uniqueListeners, int peakListeners,
               int maxListeners, int bitrate, String songTitle, String title, String artist,
               String album, String year, String genre) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
        this.genre = genre != null ? genre : "";
    }

    public static TrackInfo2 empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
