/*
 * Describes one playlist track by title, uri, optional tags and a TrackType, and carries it
 * between components as a Parcelable. Two items count as the same track by type and uri alone, so
 * copies with different titles or tags still match. The Parcel constructor must read the fields in
 * exactly the order that writeToParcel writes them.
 */
package com.galrotia.lagupramukalengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a stored file, a remote file, a live stream or a remote
 * playlist entry that the playlist service expands.
 */
public class AudioItem implements Parcelable {

    /** What a track's uri points at; the names are the values of the track-type resource arrays. */
    public enum TrackType {
        ASSET, FILE, URL, STREAM, PLAYLIST;

        /** Parses a track-type resource value; an unknown or empty value is a bundled asset. */
        public static TrackType parse(String value) {
            if (value != null) {
                for (TrackType type : values()) {
                    // The value is trimmed and compared case-insensitively, so " url " gives URL;
                    // a null value, or one that matches no name, falls through to ASSET.
                    if (type.name().equalsIgnoreCase(value.trim())) {
                        return type;
                    }
                }
            }
            return ASSET;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * EMPTY has an empty title, uri and description and the ASSET type; its artist, album and year
     * stay null.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String title, String uri, String description, TrackType type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        uri = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // The type travels as its name(); valueOf throws on a name that is not a constant, unlike
        // parse.
        type = TrackType.valueOf(in.readString());
    }

    /** The item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Whether two items, either of them null, are the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Identity makes two nulls the same; if only a is null the result is false, and if only b
        // is null matches returns false.
        return (a == b) || ((a != null) && a.matches(b));
    }

    /** Whether the other item is the same track: the same uri and type. */
    public boolean matches(AudioItem other) {
        // Two null uris match each other; title, description and tags play no part.
        return (other != null) && (type == other.type) && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Whether the track lies on a server. */
    public boolean isRemote() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Whether the track is a remote file that can be stored in the track cache. */
    public boolean isDownloadable() {
        // A STREAM with an http uri is remote but not downloadable; only URL tracks are.
        return (type == TrackType.URL) && isRemote();
    }

    /** Whether the track is a radio station: a live stream. */
    public boolean isRadioStation() {
        return type.isLiveStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The writing order is the reading order of the Parcel constructor; changing one means
        // changing the other.
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
