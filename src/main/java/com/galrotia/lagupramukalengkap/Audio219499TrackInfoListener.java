/*
 * Turns a TrackInfo result for one AudioItem into the Audio219499 screen's track info fields and
 * opens dialog 2. onTrackInfo first removes dialog 3 and calls endTrackInfoLookup. It takes title
 * and description from the item and artist, album and year from info, and clears the shoutcast
 * text. Only then does it refresh the text data, set showingTrackInfo, call prepareTrackInfoDialog
 * and show the dialog.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219499TrackInfoListener implements TrackInfoCallback {

    final Audio219499 screen;
    final AudioItem   item;

    Audio219499TrackInfoListener(Audio219499 audioscreen219499, AudioItem audioItem) {
        screen = audioscreen219499;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        screen.removeDialog(3);
        screen.endTrackInfoLookup();

        // Title and description always come from the item. When info is null, artist, album and
        // year become empty strings instead of null.
        screen.trackInfoTitle = item.title;
        if (info != null) {
            screen.trackInfoArtist      = info.artist;
            screen.trackInfoAlbum       = info.album;
            screen.trackInfoYear        = info.year;
        } else {
            screen.trackInfoArtist      = "";
            screen.trackInfoAlbum       = "";
            screen.trackInfoYear        = "";
        }
        // Always cleared, whatever info holds.
        screen.trackInfoShoutcast   = "";
        screen.trackInfoDescription = item.description;

        // Runs after every field is set, so it sees the final values, including the empty strings
        // chosen for a null info.
        screen.updateTrackInfoTextdata();
        // Set before prepareTrackInfoDialog and showDialog(2) run.
        screen.showingTrackInfo = true;

        screen.prepareTrackInfoDialog();
        screen.showDialog(2);
    }
}
