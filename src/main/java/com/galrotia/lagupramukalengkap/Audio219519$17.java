package com.galrotia.lagupramukalengkap;

final class Audio219519$17 implements TrackInfoCallback {
    
    final Audio219519 outer;
    final AudioItem item;
    
    Audio219519$17(final Audio219519 outer, final AudioItem item) {

        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        
        outer.removeDialog(3);
        Audio219519.access$5300(outer);
        outer.trackTitle = item.title;

        // A null TrackInfo still opens dialog 2, with artist, album and genre blanked so no values
        // from an earlier track remain.
        if (trackInfo != null) {
            
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        } else {
            
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        
        // Always cleared. Only title and location come from the item.
        outer.trackComment = "";
        outer.trackLocation = item.location;
        Audio219519.access$5100(outer);
        outer.showTrackInfo = true;
        Audio219519.access$5500(outer);
        outer.showDialog(2);
    }
}
