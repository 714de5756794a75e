package com.galrotia.lagupramukalengkap;

final class Audio219552$18 implements Runnable {
    final Audio219552 audio;
    final AudioItem item;

    Audio219552$18(Audio219552 audio, AudioItem item) {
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
        Audio219552.access$5300(audio);
        Audio219552.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio219552.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
