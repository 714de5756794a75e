package com.galrotia.lagupramukalengkap;

/**
 * Shows dialog 2 with just the title and license URL, and the other fields blank.
 */
final class Audio219512$18
implements Runnable {
    final Audio219512 activity;
    final AudioItem item;

    Audio219512$18(Audio219512 audio219512, AudioItem audioItem) {
        this.activity = audio219512;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio219512.access$5300(this.activity);
        // Unlike Audio219512$17, access$5500 runs here before the fields are filled.
        Audio219512.access$5500(this.activity);
        this.activity.infoTitle = this.item.musicTitle;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoLicenseUrl = this.item.licenseUrl;
        Audio219512.access$5100(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
