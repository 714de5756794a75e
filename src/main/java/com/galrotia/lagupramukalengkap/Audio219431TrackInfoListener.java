package com.galrotia.lagupramukalengkap;

final class Audio219431TrackInfoListener implements TrackInfoCallback {

    final Audio219431 outer;
    final AudioItem item;

    Audio219431TrackInfoListener(Audio219431 audio219431, AudioItem audioItem) {
        this.outer = audio219431;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
        // year, so values from an earlier track never show.
        this.outer.removeDialog(3);
        this.outer.resetBlink();
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The views are refreshed from the fields set above before dialog 2 appears.
        this.outer.updateTrackInfoTextdata();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
