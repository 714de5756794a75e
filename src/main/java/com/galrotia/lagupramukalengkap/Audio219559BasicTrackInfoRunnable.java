/*
 * Shows dialog 2 for an AudioItem with only its title and description, blanking artist, album,
 * year and shoutcast so nothing from a previous track stays. Dialog 3 is closed and the lookup
 * ended first, and the text is refreshed before showingTrackInfo is set.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219559BasicTrackInfoRunnable implements Runnable {

    Audio219559BasicTrackInfoRunnable(final Audio219559 audio, final AudioItem item) {
        outer = audio;
        this.item = item;
    }

    final Audio219559 outer;

    final AudioItem item;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio219559.endTrackInfoLookup(outer);
        // Here resetTrackInfoScroll runs before the fields are set.
        Audio219559.resetTrackInfoScroll(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio219559.updateTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
