package com.galrotia.lagupramukalengkap;

/**
 * Fills the activity's track fields from a lookup result and opens the track info dialog.
 */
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
        // State is cleared before the fields are set so nothing from a previous track remains.
        Audio219542.clearTrackState(activity);

        activity.trackLocation = item.location;
        // A null result still opens the dialog, with empty title, artist and album.
        if (trackInfo != null) {
            activity.trackTitle = trackInfo.title;
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
        } else {
            activity.trackTitle = "";
            activity.trackArtist = "";
            activity.trackAlbum = "";
        }
        activity.trackNotes = "";
        activity.trackDetails = item.details;
        Audio219542.populateTrackFields(activity);
        activity.trackInfoShown = true;
        Audio219542.refreshTrackViews(activity);
        activity.showDialog(2);
    }
}
