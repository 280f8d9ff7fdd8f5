package com.brameto.laguarmadamp3offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is an asset name (relative to the playlist folder), a file
 * path or an address, as its type says.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new Builder().build();

    /**
     * The names are the entries of the track-types array.
     */
    public enum Type {
        /** A file bundled in the app's assets. */
        ASSET,
        /** A file on the device's storage. */
        FILE,
        /** An audio file at an address; it can be downloaded. */
        URL,
        /** A live stream. */
        STREAM,
        /** A live Shoutcast stream, whose server has a status page. */
        SHOUTCAST;

        public boolean isStream() {
            return this == STREAM || this == SHOUTCAST;
        }
    }

    public static class Builder {
        public String title;
        public String artist;
        public String album;
        public String year;
        public String uri;
        public String description;
        public Type type = Type.ASSET;

        public AudioItem build() {
            return new AudioItem(title, artist, album, year, uri, description, type);
        }
    }

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String uri;
    public final String description;
    public final Type type;

    AudioItem(String title, String artist, String album, String year, String uri, String description, Type type) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.uri = uri;
        this.description = description;
        this.type = type != null ? type : Type.ASSET;
    }

    /**
     * The one item with nothing in it.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isShoutcast() {
        return type == Type.SHOUTCAST;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * @return true if the uri is a web address, so a copy can be fetched.
     */
    public boolean isDownloadable() {
        String u = uri != null ? uri.toLowerCase() : "";
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /**
     * Trims the address and drops a trailing slash, so two spellings of one address compare equal
     * when case is ignored.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String u = uri.trim();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    /**
     * @return true if both are null, or both are the same track.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.equals(b);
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
        return type == other.type && EqualsUtil.equal(uri, other.uri) && EqualsUtil.equal(title, other.title)
                && EqualsUtil.equal(artist, other.artist) && EqualsUtil.equal(album, other.album)
                && EqualsUtil.equal(year, other.year) && EqualsUtil.equal(description, other.description);
    }

    @Override
    public int hashCode() {
        return (uri != null ? uri.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
