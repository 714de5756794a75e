/*
 * Receives the outcome of a MetadataFetchTask for one AudioItem and reports it back to the owning
 * Audio219522. A result is passed on together with the item, and some error reasons record the
 * failing filename.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219522StreamInfoListener implements MetadataFetchTask.ResultListener {

    final Audio219522 owner;

    final AudioItem item;

    Audio219522StreamInfoListener(Audio219522 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        // The item stored at construction is paired with the result.
        owner.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String filename, int errorReason) {
        // Only error reasons -3 and -1 record the filename in lastLoadedUrl; any other reason
        // leaves lastLoadedUrl unchanged.
        if (errorReason == -3 || errorReason == -1) {
            owner.lastLoadedUrl = filename;
        }
    }
}
