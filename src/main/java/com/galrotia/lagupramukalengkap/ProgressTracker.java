/*
 * Declares only the nested StatusListener callback, which passes a cache entry's file name and its
 * new CacheItem state.
 */
package com.galrotia.lagupramukalengkap;

/**
 * Something that tracks the download and play states of cached tracks (AudioCacheService).
 */
public interface ProgressTracker {

    /**
     * Told each time a cache entry's state or downloaded flag changes.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }
}
