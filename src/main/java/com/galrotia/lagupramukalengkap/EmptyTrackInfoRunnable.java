/*
 * Fills Audio219429's track-info fields with the item's title and description and blank artist,
 * album, year and shoutcast text, then shows dialog 2 after removing dialog 3.
 */
package com.galrotia.lagupramukalengkap;

final class EmptyTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio219429 parent;

    EmptyTrackInfoRunnable(Audio219429 activity, AudioItem audioItem) {
        parent = activity;
        item = audioItem;
    }

    @Override
    public void run() {
        parent.removeDialog(3);
        parent.endTrackInfoLookup();
        parent.prepareTrackInfoDialog();
        parent.trackInfoTitle = item.title;
        parent.trackInfoArtist = "";
        parent.trackInfoAlbum = "";
        parent.trackInfoYear = "";
        parent.trackInfoShoutcast = "";
        parent.trackInfoDescription = item.description;
        // All fields are assigned before this call so the dialog text reflects this item.
        parent.updateTrackInfoTextdata();
        parent.showingTrackInfo = true;
        parent.showDialog(2);
    }
}
