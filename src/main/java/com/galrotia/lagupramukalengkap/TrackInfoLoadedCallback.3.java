/*
 * Handles a finished track-info lookup for one AudioItem by filling audio's fields from the item
 * and the returned TrackInfo, then showing dialog 2 with showingTrackInfo set.
 */
package com.galrotia.lagupramukalengkap;

final class TrackInfoLoadedCallback
implements TrackInfoCallback {
    final AudioItem item;
    final Audio219531 audio;

    TrackInfoLoadedCallback(Audio219531 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Clearing dialog 3 and the lookup first keeps an earlier request from overlapping
        // this display.
        audio.removeDialog(3);
        audio.endTrackInfoLookup();
        audio.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year blank and only the
        // item's title and description filled.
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
        audio.updateTrackInfoText();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
