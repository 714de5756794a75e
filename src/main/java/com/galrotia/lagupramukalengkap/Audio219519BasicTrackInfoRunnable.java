/*
 * Runnable that, when run, closes dialog 3, ends the track-info lookup on the owning Audio219519,
 * and opens dialog 2 using only the AudioItem it was built with.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219519BasicTrackInfoRunnable implements Runnable {
    
    final Audio219519 outer;
    final AudioItem item;
    
    Audio219519BasicTrackInfoRunnable(final Audio219519 outer, final AudioItem item) {

        super();
        this.outer = outer;
        this.item = item;
    }

    /**
     * Opens dialog 2 with only the item's title and description, and every other field blanked, as
     * Audio219519TrackInfoListener does for a null TrackInfo.
     */
    @Override
    public final void run() {
        
        outer.removeDialog(3);
        outer.endTrackInfoLookup();
        // Here prepareTrackInfoDialog runs before any field is assigned, whereas
        // Audio219519TrackInfoListener calls it only after updateTrackInfoTextdata.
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
