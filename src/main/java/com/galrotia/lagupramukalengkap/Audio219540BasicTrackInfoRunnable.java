/*
 * Runnable that shows dialog 2 for one item on Audio219540 when no looked-up track info is used.
 * It removes dialog 3, ends the lookup and prepares the dialog, then fills the text fields,
 * updates the text data and sets showingTrackInfo before showing. Both fields are final and set
 * once in the constructor.
 */
package com.galrotia.lagupramukalengkap;

/**
 * The Class Audio219540BasicTrackInfoRunnable.
 */
final class Audio219540BasicTrackInfoRunnable implements Runnable {

    /**
     * Instantiates a new Audio219540BasicTrackInfoRunnable.
     * @param audio219540 the audio219540
     * @param item the item
     */
    Audio219540BasicTrackInfoRunnable(final Audio219540 audio219540, final AudioItem item) {
        outer = audio219540;
        this.item = item;
    }

    /** The item. */
    final AudioItem item;

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // Shows the dialog using only the item's own title and description. The other fields are
        // blanked so values from a previous item do not remain.
        outer.removeDialog(3);
        outer.endTrackInfoLookup();
        // The dialog is prepared before the fields change, while Audio219540TrackInfoListener
        // prepares it after updating the text data.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Called after every text field is assigned.
        outer.updateTrackInfoTextdata();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
    
    final Audio219540 outer;
}
