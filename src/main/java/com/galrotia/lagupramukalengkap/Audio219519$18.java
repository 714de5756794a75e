package com.galrotia.lagupramukalengkap;

final class Audio219519$18 implements Runnable {
    
    final Audio219519 outer;
    final AudioItem item;
    
    Audio219519$18(final Audio219519 outer, final AudioItem item) {

        super();
        this.outer = outer;
        this.item = item;
    }

    /**
     * Opens dialog 2 with only the item's title and location, and every other field blanked, as
     * Audio219519$17 does for a null TrackInfo.
     */
    @Override
    public final void run() {
        
        outer.removeDialog(3);
        Audio219519.access$5300(outer);
        Audio219519.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackLocation = item.location;
        Audio219519.access$5100(outer);
        outer.showTrackInfo = true;
        outer.showDialog(2);
    }
}
