package com.galrotia.lagupramukalengkap;

/**
 * Hands a metadata result for the captured item back to Audio219532.
 */
final class Audio219532StreamInfoListener implements MetadataFetchTask.ResultListener {
    final Audio219532 outer;
    final AudioItem item;

    Audio219532StreamInfoListener(Audio219532 audio219532, AudioItem paramAudioItem) {
        outer = audio219532;
        item = paramAudioItem;
    }

    @Override
    public final void onResult(TrackResult paramTrackResult) {
        outer.showTrackInfo(item, paramTrackResult);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only codes -3 and -1 record the message; any other code is dropped.
        if ((paramInt != -3) && (paramInt != -1))
            return;

        outer.lastBadHtml = paramString;
    }
}
