/*
 * Receives the outcome of a stream metadata fetch for one AudioItem. A result goes to the
 * activity's showTrackInfo together with that item. An error with code -3 or -1 stores the failing
 * URL in lastBadHtml and leaves any dialog as it is.
 */
package com.galrotia.lagupramukalengkap;

/**
 * Keeps the downloader's error message only for codes -3 and -1. Other codes are ignored.
 */
final class Audio219535StreamInfoListener
implements MetadataFetchTask.ResultListener {
    final Audio219535 audio;
    final AudioItem item;

    Audio219535StreamInfoListener(final Audio219535 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int error) {
        if (error == -3 || error == -1) {
            this.audio.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(TrackResult trackMetadata) {
        this.audio.showTrackInfo(this.item, trackMetadata);
    }
}
