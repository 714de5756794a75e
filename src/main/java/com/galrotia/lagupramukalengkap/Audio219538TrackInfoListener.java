/*
 * Callback for a finished track info lookup on Audio219538 that copies one item's title and
 * description, plus artist, album and year from trackInfo when present, into the owner's fields
 * and then shows dialog 2. The steps run in this order: reset lookup state, fill fields, prepare
 * the display, set showingTrackInfo, reset the scroll, show.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219538TrackInfoListener implements TrackInfoCallback {

    final AudioItem item;
    final Audio219538 owner;


    Audio219538TrackInfoListener(final Audio219538 activity, final AudioItem item) {
        owner = activity;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year rather than leaving values from an
        // earlier track; title and description always come from item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDisplay();
        owner.showingTrackInfo = true;
        // The scroll is reset after the display is prepared here, whereas the basic runnable
        // resets it before filling the fields.
        owner.resetTrackInfoScroll();
        owner.showDialog(2);
    }
}
