/*
 * Receives the result of a track-info lookup for one item captured at construction and writes it
 * into the Audio219532 owner's fields. Dialog 3 is removed and the lookup ended first. The title
 * and description always come from the item, the shoutcast text is cleared, and
 * updateTrackInfoTextdata turns any null field into an empty string. The scroll offset is reset
 * just before dialog 2 opens.
 */
package com.galrotia.lagupramukalengkap;

/**
 * Fills the track fields from the item and the fetched info, then shows dialog 2.
 */
final class Audio219532TrackInfoListener implements TrackInfoCallback {
    final Audio219532 outer;
    final AudioItem item;

    Audio219532TrackInfoListener(Audio219532 audio219532, AudioItem audioItem) {
        outer = audio219532;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.endTrackInfoLookup();
        outer.trackInfoTitle = item.title;
        // Null info still shows the dialog, with artist, album and year blanked so values from an
        // earlier track are not shown.
        if (trackInfo == null) {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        } else {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoTextdata();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
