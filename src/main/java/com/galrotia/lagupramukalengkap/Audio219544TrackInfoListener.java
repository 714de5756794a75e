/*
 * Turns a TrackInfoCallback result for one AudioItem into Audio219544's track info dialog. It
 * closes dialog 3, ends the lookup, fills the six trackInfo fields, calls setupTrackInfoDialog,
 * sets showingTrackInfo and shows dialog 2.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219544TrackInfoListener implements TrackInfoCallback {

	Audio219544TrackInfoListener(Audio219544 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.endTrackInfoLookup();
        activity.trackInfoTitle = item.title;
        // A null trackinfo still opens the dialog, with artist, album and year blank. Title and
        // description always come from the item.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setupTrackInfoDialog();
        activity.showingTrackInfo = true;
        // Here the scroll is reset after the fields are filled, while the basic runnable resets it
        // first. In both cases the reset comes before showDialog(2).
        activity.resetTrackInfoScroll();
        activity.showDialog(2);
    }

	final Audio219544 activity;
	final AudioItem item;
}
