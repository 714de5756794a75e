/*
 * Runnable that shows dialog 2 for one item on Audio219538 without looked-up track info. It
 * removes dialog 3, resets the lookup state and scroll, fills title and description from the item,
 * then prepares the display and sets showingTrackInfo before showing the dialog.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219538BasicTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Audio219538 owner;


    Audio219538BasicTrackInfoRunnable(final Audio219538 activity, final AudioItem item) {
        owner = activity;
        this.item = item;
    }


    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        // The scroll is reset right after the request ends, before the fields are filled; artist,
        // album, year and shoutcast are always blank here.
        owner.resetTrackInfoScroll();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
