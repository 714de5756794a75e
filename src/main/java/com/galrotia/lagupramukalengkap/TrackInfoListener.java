/*
 * Handles the result of a track-info lookup by closing the progress dialog and ending the lookup.
 * It then fills the activity's track-info fields and opens the track-info dialog. Title and
 * description always come from the item, and the Shoutcast field is always cleared.
 */
package com.galrotia.lagupramukalengkap;

final class TrackInfoListener implements TrackInfoCallback {

    final Audio219542 activity;
    final AudioItem item;

    TrackInfoListener(final Audio219542 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is the progress dialog, dialog 2 shows the track info.
        activity.removeDialog(3);
        activity.endTrackInfoLookup();

        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoTextdata();
        activity.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs after the fields and showingTrackInfo are set, the
        // reverse of the order in TrackDetailsRunnable.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
