/*
 * Runnable that opens track info dialog 2 on an Audio219499 screen from the AudioItem alone. run
 * removes dialog 3, calls endTrackInfoLookup and prepareTrackInfoDialog before any field is
 * written, then fills the screen's shared trackInfo fields, refreshes the text data, sets
 * showingTrackInfo and shows the dialog.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219499BasicTrackInfoRunnable implements Runnable {
    final Audio219499 screen;
    final AudioItem   item;

    Audio219499BasicTrackInfoRunnable(Audio219499 audioscreen219499, AudioItem audioItem) {
        screen = audioscreen219499;
        item = audioItem;
    }

    @Override
    public final void run() {
        screen.removeDialog(3);
        screen.endTrackInfoLookup();
        screen.prepareTrackInfoDialog();

        screen.trackInfoTitle       = item.title;
        // Empty strings rather than null for every field not taken from the item.
        screen.trackInfoArtist      = "";
        screen.trackInfoAlbum       = "";
        screen.trackInfoYear        = "";
        screen.trackInfoShoutcast   = "";
        screen.trackInfoDescription = item.description;

        // Called only after every field is assigned, so it works on the final title, description
        // and blank values.
        screen.updateTrackInfoTextdata();
        screen.showingTrackInfo = true;
        screen.showDialog(2);
    }
}
