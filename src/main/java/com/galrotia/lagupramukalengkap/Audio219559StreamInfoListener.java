/*
 * Forwards a metadata fetch result to outer's showTrackInfo together with the AudioItem given at
 * construction.
 */
package com.galrotia.lagupramukalengkap;

/**
 * Error codes -3 and -1 keep the returned HTML on outer, and other codes are ignored. Results go
 * to showTrackInfo.
 */
final class Audio219559StreamInfoListener implements MetadataFetchTask.ResultListener {

    Audio219559StreamInfoListener(final Audio219559 audio, final AudioItem item) {
        outer = audio;
        this.item = item;
    }

    final Audio219559 outer;

    final AudioItem item;

    @Override
    public final void onError(String html, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1)) {
            outer.lastBadUrl = html;
        }
    }

    @Override
    public final void onResult(TrackResult result) {
        // Nothing else happens here on success; no dialog is closed or opened.
        outer.showTrackInfo(item, result);
    }
}
