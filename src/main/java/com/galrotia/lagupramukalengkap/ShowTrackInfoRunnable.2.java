/*
 * Opens the track info dialog for an item using only its own title and description: it closes
 * dialog 3, blanks artist, album, year and shoutcast, sets the text and opens dialog 2.
 */
package com.galrotia.lagupramukalengkap;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio219516 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio219516 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoDialogContent();
        activity.setDialogContentVisibility();
        activity.trackInfoTitle = item.title;
        // These fields are overwritten with blanks so they keep no values from an earlier item.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setTrackInfoDialogText();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
