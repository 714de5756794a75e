/*
 * Deferred step for Audio219546, used when a lookup ends without fetched data. It closes dialog 3,
 * ends the lookup, resets the scroll, takes title and description from the item with the other
 * four fields empty, runs fillEmptyTrackInfoTexts and opens dialog 2.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219546BasicTrackInfoRunnable implements Runnable {
    final Audio219546 owner;
    final AudioItem item;

    Audio219546BasicTrackInfoRunnable(final Audio219546 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.resetTrackInfoScroll();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.fillEmptyTrackInfoTexts();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
