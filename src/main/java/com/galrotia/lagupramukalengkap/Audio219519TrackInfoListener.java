/*
 * Callback that completes a track-info lookup for one AudioItem on Audio219519. It closes dialog 3
 * and ends the lookup, then fills the activity's trackInfo fields from the item and the optional
 * TrackInfo. Finally it refreshes the text and opens dialog 2. Unlike
 * Audio219519BasicTrackInfoRunnable, it runs prepareTrackInfoDialog only after the fields and
 * showingTrackInfo are set.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219519TrackInfoListener implements TrackInfoCallback {
    
    final Audio219519 outer;
    final AudioItem item;
    
    Audio219519TrackInfoListener(final Audio219519 outer, final AudioItem item) {

        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        
        outer.removeDialog(3);
        outer.endTrackInfoLookup();
        outer.trackInfoTitle = item.title;

        // A null TrackInfo still opens dialog 2, with artist, album and year blanked so no values
        // from an earlier track remain.
        if (trackInfo != null) {
            
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        
        // Always cleared. Only title and description come from the item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Runs after every field is assigned, so the text is built from this item's values.
        outer.updateTrackInfoTextdata();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
