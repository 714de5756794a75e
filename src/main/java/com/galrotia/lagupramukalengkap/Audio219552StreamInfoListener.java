/*
 * Relays one AudioItem's MetadataFetchTask outcome to Audio219552: onResult passes the item and
 * the metadata to showTrackInfo, and onError may keep the url argument in lastBadHtml.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219552StreamInfoListener implements MetadataFetchTask.ResultListener {
    final Audio219552 audio;
    final AudioItem item;

    Audio219552StreamInfoListener(Audio219552 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Only error codes -3 and -1 keep the error text in lastBadHtml. Other codes are dropped
     * silently.
     */
    @Override
    public final void onError(String url, int error_code) {
        if (error_code == -3 || error_code == -1) {
            audio.lastBadHtml = url;
        }
    }
}
