package com.galrotia.lagupramukalengkap;

/**
 * Opens the track info dialog with only location and details, leaving title, artist and album
 * empty.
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
        Audio219542.clearTrackState(activity);
        // Views are refreshed here before the fields are filled and before trackInfoShown is set.
        Audio219542.refreshTrackViews(activity);
        activity.trackLocation = item.location;
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackNotes = "";
        activity.trackDetails = item.details;
        Audio219542.populateTrackFields(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
