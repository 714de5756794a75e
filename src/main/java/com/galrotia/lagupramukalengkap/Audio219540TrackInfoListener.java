/*
 * Callback for a finished track info lookup on Audio219540 that fills the activity's track info
 * fields for one item and shows dialog 2. Title and description come from the item. The steps run
 * in a set order: remove dialog 3, end the lookup, assign fields, update the text data, set
 * showingTrackInfo, then prepare and show the dialog.
 */
package com.galrotia.lagupramukalengkap;

/**
 * The Class Audio219540TrackInfoListener.
 */
final class Audio219540TrackInfoListener implements TrackInfoCallback {

    /**
     * Instantiates a new Audio219540TrackInfoListener.
     * @param audio219540 the audio219540
     * @param item the item
     */
    Audio219540TrackInfoListener(final Audio219540 audio219540, final AudioItem item) {
        outer = audio219540;
        this.item = item;
    }

    /** The item. */
    final AudioItem item;

    /**
     * On track info.
     * @param trackInfo the track info
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        // The lookup is ended before any field is written, whether or not trackInfo is null.
        outer.endTrackInfoLookup();
        outer.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from a previously shown item
        // do not carry over.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared, because TrackInfo supplies no value for this field.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The text fields must be assigned before this call and before the dialog is prepared and
        // shown.
        outer.updateTrackInfoTextdata();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
    
    /** The outer activity. */
    final Audio219540 outer;
}
