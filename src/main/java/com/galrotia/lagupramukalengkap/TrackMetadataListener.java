/*
 * Passes a metadata fetch result for one AudioItem to Audio219429.showTrackInfo; on error it
 * stores the URL in lastBadHtmlUrl only when the status is -3 or -1, and ignores any other status.
 */
package com.galrotia.lagupramukalengkap;

final class TrackMetadataListener implements MetadataFetchTask.ResultListener {
    final Audio219429 parent;
    final AudioItem item;

    TrackMetadataListener(Audio219429 activity, AudioItem audioItem) {
        parent = activity;
        item = audioItem;
    }

    @Override
    public void onResult(TrackResult result) {
        parent.showTrackInfo(item, result);
    }

    @Override
    public void onError(String url, int status) {
        switch (status) {
            case -3:
                // Fall through
            case -1:
                parent.lastBadHtmlUrl = url;
                break;
        }
    }
}
