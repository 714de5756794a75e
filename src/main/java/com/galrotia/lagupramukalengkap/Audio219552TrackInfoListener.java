/*
 * Receives a TrackInfoCallback result for one AudioItem and shows Audio219552's track info dialog.
 * Title and description come from the item, artist, album and year from the result, and the
 * shoutcast field is emptied. Then updateTrackInfoTextdata, the showingTrackInfo flag and
 * prepareTrackInfoDialog run in that order, before showDialog(2).
 */
package com.galrotia.lagupramukalengkap;

final class Audio219552TrackInfoListener implements TrackInfoCallback {
    final Audio219552 audio;
    final AudioItem item;

    Audio219552TrackInfoListener(Audio219552 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * A null trackInfo clears artist, album and year to empty strings, so values from an earlier
     * track are never shown. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.endTrackInfoLookup();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoTextdata();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
