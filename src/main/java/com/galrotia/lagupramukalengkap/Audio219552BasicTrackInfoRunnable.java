/*
 * Deferred step for Audio219552, used when a lookup ends without fetched data. It closes dialog 3,
 * ends the lookup and calls prepareTrackInfoDialog before writing the fields, then runs
 * updateTrackInfoTextdata and shows dialog 2.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219552BasicTrackInfoRunnable implements Runnable {
    final Audio219552 audio;
    final AudioItem item;

    Audio219552BasicTrackInfoRunnable(Audio219552 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the same dialog as the loaded case, but only title and description are filled. Every
     * other field is cleared to an empty string.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.endTrackInfoLookup();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoTextdata();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
