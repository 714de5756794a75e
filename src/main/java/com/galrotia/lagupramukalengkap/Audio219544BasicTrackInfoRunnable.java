/*
 * Deferred step that ends an Audio219544 track info lookup with no fetched data. It is built with
 * the activity and one AudioItem, and when run it closes dialog 3, ends the lookup, resets the
 * scroll, writes the six trackInfo fields and opens dialog 2.
 */
package com.galrotia.lagupramukalengkap;

/**
 * Opens the same dialog as a null TrackInfo result: only the item's title and description are
 * filled, and every other field is blank.
 */
final class Audio219544BasicTrackInfoRunnable implements Runnable {

	Audio219544BasicTrackInfoRunnable(Audio219544 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.endTrackInfoLookup();
        activity.resetTrackInfoScroll();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setupTrackInfoDialog();
        // The flag is already true by the time showDialog(2) runs.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

	final Audio219544 activity;
	final AudioItem item;
}
