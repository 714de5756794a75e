package com.galrotia.lagupramukalengkap;

final class Audio219440BasicTrackInfoRunnable implements Runnable {
    final /* synthetic */ Audio219440 _219440_this;
    final /* synthetic */ AudioItem _219440_val$item;

    Audio219440BasicTrackInfoRunnable(Audio219440 audio219440_this, AudioItem audioItem) {
        this._219440_this = audio219440_this;
        this._219440_val$item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback with no metadata: only the item's title and description are shown. Progress is
        // dismissed before the fields are filled.
        this._219440_this.removeDialog(3);
        this._219440_this.resetTrackInfo();
        this._219440_this.dismissProgress();
        this._219440_this.trackInfoTitle = this._219440_val$item.title;
        this._219440_this.trackInfoArtist = "";
        this._219440_this.trackInfoAlbum = "";
        this._219440_this.trackInfoYear = "";
        this._219440_this.trackInfoShoutcast = "";
        this._219440_this.trackInfoDescription = this._219440_val$item.description;
        this._219440_this.updateTrackInfoViews();
        this._219440_this.showingTrackInfo = true;
        this._219440_this.showDialog(2);
    }
}
