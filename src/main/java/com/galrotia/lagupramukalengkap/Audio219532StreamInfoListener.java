/*
 * Links a MetadataFetchTask to Audio219532 for one item fixed at construction. onResult forwards
 * to showTrackInfo with that item, and onError stores the failing url in lastBadHtml for two
 * status codes only.
 */
package com.galrotia.lagupramukalengkap;

/**
 * Hands a metadata result for the captured item back to Audio219532.
 */
final class Audio219532StreamInfoListener implements MetadataFetchTask.ResultListener {
    final Audio219532 outer;
    final AudioItem item;

    Audio219532StreamInfoListener(Audio219532 audio219532, AudioItem audioItem) {
        outer = audio219532;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int error) {
        // Only codes -3 and -1 record the message; any other code is dropped.
        if ((error != -3) && (error != -1))
            return;

        outer.lastBadHtml = url;
    }
}
