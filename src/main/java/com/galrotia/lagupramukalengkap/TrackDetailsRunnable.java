package com.galrotia.lagupramukalengkap;

/**
 * Opens the track info dialog with only the item's title and description, leaving artist, album
 * and year empty.
 */
final class TrackDetailsRunnable implements Runnable {

    final Audio219542 activity;
    final AudioItem item;

    TrackDetailsRunnable(final Audio219542 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is the progress dialog, dialog 2 shows the track info.
        activity.removeDialog(3);
        activity.endTrackInfoLookup();
        // The scroll is reset here before the fields are filled and before showingTrackInfo is set.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoTextdata();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
