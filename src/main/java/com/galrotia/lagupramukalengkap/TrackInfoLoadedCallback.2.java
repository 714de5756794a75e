/*
 * Fills and opens the track info dialog once track info has loaded, closing dialog 3 first and
 * taking artist, album and year from trackInfo.
 */
package com.galrotia.lagupramukalengkap;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio219516 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio219516 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfoDialogContent();
        activity.trackInfoTitle = item.title;
        // A null trackInfo still opens dialog 2, with those three fields blank.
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
        activity.setTrackInfoDialogText();
        activity.showingTrackInfo = true;
        // Unlike ShowTrackInfoRunnable, visibility is set here after the dialog text rather than
        // before it.
        activity.setDialogContentVisibility();
        activity.showDialog(2);
    }
}
