/*
 * A plain mutable record with public fields, starting as state NONE, not cached, an empty file
 * name and position 0.
 */
package com.galrotia.lagupramukalengkap;

/**
 * One entry of the track cache, keyed by the track's URL in an AudioCacheMap: its download or play
 * state, whether its file is downloaded, the file's name in the cache folder and the last playback
 * position.
 */
public class CacheItem {

    /**
     * Download states set by AudioCacheService, and play states set by the screens for the track
     * the player is on.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, PAUSED, STOPPED, STREAMING
    }

    /**
     * Download and play states share this one field, so it holds whichever was set last.
     */
    public CacheState state = CacheState.NONE;
    /** True while the downloaded file is usable. */
    public boolean cached;
    /**
     * The file's name in the cache folder, or a full path for a file outside it; empty before a
     * download is requested. AudioCacheService.getFilePath resolves it to a full path.
     */
    public String fileName = "";
    /** The playback position in milliseconds. */
    public int progress;

    /** A new item that is in no map: state NONE, not cached, no file. */
    public static CacheItem empty() {
        // Each call returns a fresh object, so changing it affects no map entry until the caller
        // stores it.
        return new CacheItem();
    }
}
