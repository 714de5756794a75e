/*
 * Receives a track-info lookup result for one AudioItem and shows it in Audio219429's dialog 2: it
 * removes dialog 3, ends the lookup, takes title and description from the item, and takes artist,
 * album and year from the TrackInfo.
 */
package com.galrotia.lagupramukalengkap;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio219429 parent;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio219429 activity, AudioItem audioItem) {
        parent = activity;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        parent.removeDialog(3);

        parent.endTrackInfoLookup();

        parent.trackInfoTitle = item.title;

        // A null TrackInfo still opens the dialog, with only title and description filled.
        if (trackInfo != null) {
            parent.trackInfoArtist = trackInfo.artist;
            parent.trackInfoAlbum = trackInfo.album;
            parent.trackInfoYear = trackInfo.year;
        } else {
            parent.trackInfoArtist = "";
            parent.trackInfoAlbum = "";
            parent.trackInfoYear = "";
        }

        parent.trackInfoShoutcast = "";
        parent.trackInfoDescription = item.description;

        // Fields are set before emptying unset texts and showing dialog 2 so it shows this item.
        parent.updateTrackInfoTextdata();
        parent.showingTrackInfo = true;
        parent.prepareTrackInfoDialog();
        parent.showDialog(2);
    }
}
