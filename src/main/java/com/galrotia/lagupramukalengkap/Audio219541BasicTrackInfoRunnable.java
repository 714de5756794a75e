/*
 * Runnable that shows dialog 2 for one item on Audio219541 without looked-up track info. It
 * removes dialog 3, ends the lookup, resets the scroll, sets the text fields, then calls
 * fillTrackInfoFields and sets showingTrackInfo before the dialog is shown.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219541BasicTrackInfoRunnable implements Runnable {
    final Audio219541 activity;
    final AudioItem item;
    
    Audio219541BasicTrackInfoRunnable(Audio219541 audio, AudioItem audioItem) {
	activity = audio;
	item = audioItem;
    }
    
    @Override
    public final void run() {
	// Same display as a null result: only the title and description come from the item, and every
	// other field is blank.
	activity.removeDialog(3);
	activity.endTrackInfoLookup();
	activity.resetTrackInfoScroll();
	activity.trackInfoTitle = item.title;
	activity.trackInfoArtist = "";
	activity.trackInfoAlbum = "";
	activity.trackInfoYear = "";
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = item.description;
	activity.fillTrackInfoFields();
	activity.showingTrackInfo = true;
	activity.showDialog(2);
    }
}
