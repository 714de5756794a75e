/*
 * Carries one immutable snapshot of a stream's listener counts, bitrate, online status and current
 * song title, with one shared instance for the no-stats case.
 */
package com.galrotia.lagupramukalengkap;

/**
 * The server stats of a live stream, as its SHOUTcast v1 status page (/7.html) gives them.
 */
public class TrackResult {

    /** The result that stands for no stats; screens compare it by reference. */
    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;

    /** 1 when the stream is online, 0 when it is offline. */
    public final int status;

    /**
     * Kept private behind getSongTitle, unlike the numeric fields.
     */
    private final String songTitle;

    /**
     * Takes the values in the order the status page lists them. A null song title is stored as
     * "".
     */
    TrackResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        // The parameter order differs from the field order, with status second. All values are
        // ints, so a caller who swaps two of them compiles fine and silently stores the wrong
        // counts.
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    /** The one shared result that stands for no stats. */
    public static TrackResult empty() {
        // Returns the same instance every time, so result == TrackResult.empty() works. A newly
        // built all-zero TrackResult would not match it.
        return EMPTY;
    }

    /** The title of the song on air; never null, "" when unknown. */
    public String getSongTitle() {
        return songTitle;
    }
}
