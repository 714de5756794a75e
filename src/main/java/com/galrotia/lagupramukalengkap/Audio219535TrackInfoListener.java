/*
 * Callback for a finished metadata lookup of one AudioItem. It copies the result into the
 * activity's track info fields: the item gives title and description, and the TrackInfo gives
 * artist, album and year. It then marks the info as shown and opens dialog 2.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219535TrackInfoListener
implements TrackInfoCallback {
    final Audio219535 audio;
    final AudioItem item;

    Audio219535TrackInfoListener(final Audio219535 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Closes dialog 3, fills the track fields and marks the info as loaded. Title and description
     * always come from the item, and the Shoutcast text is always cleared.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);

        this.audio.endTrackInfoLookup();
        this.audio.trackInfoTitle = this.item.title;

        // A null track info still opens dialog 2, with artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        // Runs after every field is set, so a null artist, album or year inside a non-null
        // TrackInfo, or a null item text, becomes an empty string.
        this.audio.updateTrackInfoTextdata();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
