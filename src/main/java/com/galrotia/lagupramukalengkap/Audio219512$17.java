package com.galrotia.lagupramukalengkap;

/**
 * Fills the activity's info fields from the fetched track info, then shows dialog 2.
 */
final class Audio219512$17
implements TrackInfoCallback {
    final Audio219512 activity;
    final AudioItem item;

    Audio219512$17(Audio219512 audio219512, AudioItem audioItem) {
        this.activity = audio219512;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio219512.access$5300(this.activity);
        this.activity.infoTitle = this.item.musicTitle;
        // With no track info, artist, album and year are blanked so values from an earlier track
        // are not shown.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoLicenseUrl = this.item.licenseUrl;
        Audio219512.access$5100(this.activity);
        // Set only after every info field is filled.
        this.activity.trackInfoReady = true;
        Audio219512.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
