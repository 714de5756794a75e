package com.galrotia.lagupramukalengkap;

final class Audio219430BasicTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Audio219430 audio;

    Audio219430BasicTrackInfoRunnable(Audio219430 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback that shows only the item's title and description, with every other track-info field
     * emptied.
     */
    @Override
    public void run() {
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
