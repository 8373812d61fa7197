package com.mivorio.dev821064.app954568;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file or a live stream. It is Parcelable because
 * it travels in intent extras and saved instance state.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track, named in the playlist's track-types array by these words: "asset" (a
     * file under the playlist's asset folder), "file" (a remote file at a URL) and "stream" (a live
     * stream at a URL).
     */
    public enum TrackType {
        ASSET, FILE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        // Unknown words count as a remote file.
        static TrackType fromWord(String word) {
            if ("asset".equals(word))
                return ASSET;
            if ("stream".equals(word))
                return STREAM;
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, TrackType.FILE);

    public final String url;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    public AudioItem(String url, String title, String description, String artist, String album,
                     String year, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    // A sentinel that matches no real track.
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean hasWebUrl() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    // Only remote files can be copied for offline use.
    public boolean isCacheable() {
        return type == TrackType.FILE && hasWebUrl();
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && url != null && url.equals(other.url) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
