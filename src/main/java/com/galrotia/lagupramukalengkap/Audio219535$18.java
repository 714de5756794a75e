package com.galrotia.lagupramukalengkap;

final class Audio219535$18
implements Runnable {
    final Audio219535 audio;
    final AudioItem item;

    Audio219535$18(final Audio219535 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Leaves the same state as a null track info result, but access$5500 runs here before the
     * fields are set instead of after.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);

        Audio219535.access$5300(this.audio);
        Audio219535.access$5500(this.audio);
        this.audio.trackPath = this.item.path;
        this.audio.trackTitle = "";
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackComment = "";
        this.audio.trackName = this.item.name;

        Audio219535.access$5100(this.audio);
        this.audio.trackInfoLoaded = true;
        this.audio.showDialog(2);
    }
}
