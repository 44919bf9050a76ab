package lex.smoothjazzmusic.biz;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist: its texts, its uri (an asset file name inside the playlist folder, or
 * an http link) and where it comes from. Parcelable, so the activity can keep it in its instance
 * state.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from: a bundled asset, a live stream or a remote file that can be
     * downloaded.
     */
    public enum Source {
        /**
         * These names are parcelled and read back with valueOf(), and fromType() matches them.
         * Renaming one breaks both.
         */
        ASSET, STREAM, REMOTE;

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * Maps a track type of the resource arrays ("asset", "stream", "remote", any case) to its
         * source; null for an unknown type.
         */
        public static Source fromType(String trackType) {
            if (trackType != null) {
                for (Source source : values()) {
                    // The type is trimmed and matched in any case, so " Remote " gives REMOTE.
                    if (source.name().equalsIgnoreCase(trackType.trim())) {
                        return source;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Its fields are public, so writing to them changes the item every caller of empty() gets.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields must be read in the order writeToParcel() writes them: title, uri,
            // description, album, artist, shoutcast, source.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.shoutcast = in.readString();
            String source = in.readString();
            // A null source is written as a null string and read back as null. valueOf() throws
            // for a name that is not a constant.
            item.source = source != null ? Source.valueOf(source) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String title;
    public String uri;
    public String description;
    public String album;
    public String artist;
    public String shoutcast;
    public Source source;

    public AudioItem(String title, String uri, String description, Source source) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.source = source;
    }

    /**
     * A stream or a remote file: the track has a link a listener can open.
     */
    public boolean isStreamable() {
        return source == Source.STREAM || source == Source.REMOTE;
    }

    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Two nulls count as the same item. Otherwise all seven fields must match.
     */
    public static boolean sameItem(AudioItem a, AudioItem b) {
        return EqualityUtils.areEqual(a, b);
    }

    /**
     * The uri without surrounding blanks and trailing slashes, "" for null, so that
     * "http://host:8000/" and "http://host:8000" compare equal.
     */
    public static String normalize(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        while (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * The one shared item standing for "no track".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualityUtils.areEqual(title, other.title)
                && EqualityUtils.areEqual(uri, other.uri)
                && EqualityUtils.areEqual(description, other.description)
                && EqualityUtils.areEqual(album, other.album)
                && EqualityUtils.areEqual(artist, other.artist)
                && EqualityUtils.areEqual(shoutcast, other.shoutcast)
                && source == other.source;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields equals() compares, so equal items hash alike.
        return Arrays.hashCode(new Object[]{title, uri, description, album, artist, shoutcast, source});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(shoutcast);
        out.writeString(source != null ? source.name() : null);
    }
}
