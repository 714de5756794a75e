package com.galrotia.lagupramukalengkap;

final class Audio219535$17
implements TrackInfoCallback {
    final Audio219535 audio;
    final AudioItem item;

    Audio219535$17(final Audio219535 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Closes dialog 3, fills the track fields and marks the info as loaded. Path and name always
     * come from the item, and the comment is always cleared.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);

        Audio219535.access$5300(this.audio);
        this.audio.trackPath = this.item.path;

        // A null track info still opens dialog 2, with title, artist and album set to empty
        // strings.
        if (trackInfo != null) {
            this.audio.trackTitle = trackInfo.title;
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
        } else {
            this.audio.trackTitle = "";
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
        }

        this.audio.trackComment = "";
        this.audio.trackName = this.item.name;

        Audio219535.access$5100(this.audio);
        this.audio.trackInfoLoaded = true;
        Audio219535.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
