/*
 * Runs against its Audio219532 owner in a fixed order: close dialog 3, end the lookup, reset the
 * scroll, write the item's fields, turn nulls into empty strings through updateTrackInfoTextdata,
 * mark the dialog as showing, and open dialog 2. All fields are set before showDialog(2) runs.
 */
package com.galrotia.lagupramukalengkap;

/**
 * Fills the track dialog from the item alone: only title and description are known, and every
 * other field is blank.
 */
final class Audio219532BasicTrackInfoRunnable implements Runnable {
    final Audio219532 outer;
    final AudioItem item;

    Audio219532BasicTrackInfoRunnable(Audio219532 audio219532, AudioItem audioItem) {
        outer = audio219532;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.endTrackInfoLookup();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoTextdata();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
