/*
 * Turns a TrackInfoCallback result for one AudioItem into Audio219546's track info dialog. Dialog
 * 3 is removed, the lookup ends, the six fields are set, fillEmptyTrackInfoTexts runs, and dialog
 * 2 opens with showingTrackInfo true.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219546TrackInfoListener implements TrackInfoCallback {
    final Audio219546 owner;
    final AudioItem item;

    Audio219546TrackInfoListener(final Audio219546 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // A null result empties artist, album and year. Title and description always come from the
        // item.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.fillEmptyTrackInfoTexts();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoScroll();
        owner.showDialog(2);
    }
}
