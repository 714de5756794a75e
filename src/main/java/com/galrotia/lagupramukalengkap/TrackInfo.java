/*
 * Holds a track's artist, album and year as immutable strings that are never null once
 * constructed.
 */
package com.galrotia.lagupramukalengkap;

/**
 * The tags of a bundled or stored track. A tag the track lacks is "".
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    /** Null values are stored as "". */
    TrackInfo(String artist, String album, String year) {
        this.artist = (artist != null) ? artist : "";
        this.album = (album != null) ? album : "";
        this.year = (year != null) ? year : "";
    }
}
