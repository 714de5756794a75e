package com.galrotia.lagupramukalengkap;

final class Audio219430$18 implements Runnable {

    final AudioItem item;
    final Audio219430 audio;

    Audio219430$18(Audio219430 audio, AudioItem item) {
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
        Audio219430.access$5300(audio);
        Audio219430.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio219430.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
