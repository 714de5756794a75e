/*
 * Runnable that shows the track info dialog (id 2) with only the item's title and description. It
 * removes the loading dialog (id 3), ends the lookup, blanks artist, album, year and Shoutcast
 * text, and opens dialog 2. It calls removeDialog and showDialog, so it must run on the UI thread.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219535BasicTrackInfoRunnable
implements Runnable {
    final Audio219535 audio;
    final AudioItem item;

    Audio219535BasicTrackInfoRunnable(final Audio219535 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Leaves the same state as a null track info result, but prepareTrackInfoDialog runs here
     * before the fields are set instead of after.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);

        this.audio.endTrackInfoLookup();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        this.audio.updateTrackInfoTextdata();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
