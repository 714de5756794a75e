/*
 * Runnable that shows dialog 2 for an item without metadata: it resets the activity's track-info
 * state, sets title and description from the item, blanks the rest, and passes them through
 * fillEmptyTrackInfoTexts before the dialog opens.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219440BasicTrackInfoRunnable implements Runnable {
    final Audio219440 outer;
    final AudioItem item;

    Audio219440BasicTrackInfoRunnable(Audio219440 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback with no metadata: only the item's title and description are shown. The scroll
        // position is reset before the fields are filled.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.resetTrackInfoScroll();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.fillEmptyTrackInfoTexts();
        // showingTrackInfo is raised only after every field is set, immediately before
        // showDialog(2).
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
