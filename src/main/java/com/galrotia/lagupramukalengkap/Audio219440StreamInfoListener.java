package com.galrotia.lagupramukalengkap;

final class Audio219440StreamInfoListener implements MetadataFetchTask.ResultListener {
    final /* synthetic */ Audio219440 _219440_this;
    final /* synthetic */ AudioItem _219440_val$item;

    Audio219440StreamInfoListener(Audio219440 audio219440_this, AudioItem audioItem) {
        this._219440_this = audio219440_this;
        this._219440_val$item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        this._219440_this.showTrackInfo(this._219440_val$item, trackResult);
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only status codes -3 and -1 record the URL. Other errors are ignored.
        if (statusCode == -3 || statusCode == -1) {
            this._219440_this.lastFailedUrl = url;
        }
    }
}
