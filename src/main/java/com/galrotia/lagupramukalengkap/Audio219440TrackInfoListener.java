package com.galrotia.lagupramukalengkap;

final class Audio219440TrackInfoListener implements TrackInfoCallback {
    final /* synthetic */ Audio219440 _219440_this;
    final /* synthetic */ AudioItem _219440_val$item;

    Audio219440TrackInfoListener(Audio219440 audio219440_this, AudioItem audioItem) {
        this._219440_this = audio219440_this;
        this._219440_val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the fields are rebuilt before dialog 2 is shown.
        this._219440_this.removeDialog(3);
        this._219440_this.resetTrackInfo();
        this._219440_this.trackInfoTitle = this._219440_val$item.title;
        // With no track info, artist, album and year are blanked. Title and description always
        // come from the item.
        if (trackInfo != null) {
            this._219440_this.trackInfoArtist = trackInfo.artist;
            this._219440_this.trackInfoAlbum = trackInfo.album;
            this._219440_this.trackInfoYear = trackInfo.year;
        } else {
            this._219440_this.trackInfoArtist = "";
            this._219440_this.trackInfoAlbum = "";
            this._219440_this.trackInfoYear = "";
        }
        this._219440_this.trackInfoShoutcast = "";
        this._219440_this.trackInfoDescription = this._219440_val$item.description;
        this._219440_this.updateTrackInfoViews();
        this._219440_this.showingTrackInfo = true;
        this._219440_this.dismissProgress();
        this._219440_this.showDialog(2);
    }
}
