/*
 * Receives MetadataFetchTask callbacks for Audio219546: onResult calls showTrackInfo, and onError
 * may keep the url argument in lastBadHtml.
 */
package com.galrotia.lagupramukalengkap;

/**
 * Bound to one item, so every result is forwarded together with the item that started the fetch.
 */
final class Audio219546StreamInfoListener implements MetadataFetchTask.ResultListener {
    final Audio219546 owner;
    final AudioItem item;

    Audio219546StreamInfoListener(final Audio219546 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult result) {
        // The result is passed on unchanged, including a null one.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int statusCode) {
        // Only these two status codes update the remembered url
        switch (statusCode) {
            // Any other status code leaves lastBadHtml unchanged.
            case -3:
            case -1:
                // What is stored is the url argument, not the bound item's uri.
                owner.lastBadHtml = url;
                break;
        }
    }
}
