/*
 * Listener for a MetadataFetchTask tied to one AudioItem: onResult forwards the item and result to
 * the activity's showTrackInfo, and onError may store its first argument in the activity's
 * lastFailedUrl.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219440StreamInfoListener implements MetadataFetchTask.ResultListener {
    final Audio219440 outer;
    final AudioItem item;

    Audio219440StreamInfoListener(Audio219440 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        this.outer.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only status codes -3 and -1 record the URL. Other errors are ignored.
        if (statusCode == -3 || statusCode == -1) {
            this.outer.lastFailedUrl = url;
        }
    }
}
