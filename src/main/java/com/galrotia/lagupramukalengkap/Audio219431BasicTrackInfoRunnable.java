package com.galrotia.lagupramukalengkap;

final class Audio219431BasicTrackInfoRunnable implements Runnable {

    final Audio219431 outer;
    final AudioItem item;

    Audio219431BasicTrackInfoRunnable(Audio219431 audio219431, AudioItem audioItem) {
        this.outer = audio219431;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the same dialog as the track-info callback, but with only the item's title and
        // description. Artist, album and year are left empty.
        this.outer.removeDialog(3);
        this.outer.resetBlink();
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoTextdata();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
