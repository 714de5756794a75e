/*
 * Runnable for Audio219522 that ends a track-info lookup and opens dialog 2 using only the title
 * and description of the AudioItem it was built with.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219522BasicTrackInfoRunnable implements Runnable {

    final Audio219522 owner;

    final AudioItem item;

    Audio219522BasicTrackInfoRunnable(Audio219522 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as a lookup that returned no data: artist, album, year and shoutcast are
        // emptied. Title and description still come from the item.
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        // Runs before the fields below are assigned; updateTrackInfoTextdata then rebuilds the
        // text from them before dialog 2 is shown.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoTextdata();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
