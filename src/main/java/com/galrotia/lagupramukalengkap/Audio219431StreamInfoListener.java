package com.galrotia.lagupramukalengkap;

final class Audio219431StreamInfoListener implements MetadataFetchTask.ResultListener {

    final Audio219431 outer;
    final AudioItem item;

    Audio219431StreamInfoListener(Audio219431 audio219431, AudioItem audioItem) {
        this.outer = audio219431;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url, in outer.lastBadHtml. Every other code is dropped
        // without any feedback.
        switch (code) {
            case -3:
            case -1:
                this.outer.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
