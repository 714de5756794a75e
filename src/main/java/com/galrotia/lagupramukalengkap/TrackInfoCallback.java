package com.galrotia.lagupramukalengkap;

/**
 * Receives the tags that {@link AssetMetadataTask} or {@link FileMetadataTask} read, on the main
 * thread.
 */
public interface TrackInfoCallback {

    /**
     * Called once the tags are read, unless the task was cancelled.
     * @param trackInfo the tags, or null when they could not be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
