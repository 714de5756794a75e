/*
 * Runnable that shows dialog 2 for one item on Audio219536 without looked-up track info. It
 * removes dialog 3, ends the lookup and prepares the dialog, then takes title and description from
 * the item, blanks the other fields, updates the text data and sets showingTrackInfo.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219536BasicTrackInfoRunnable implements Runnable {

	final Audio219536 activity;
	final AudioItem item;

	Audio219536BasicTrackInfoRunnable(Audio219536 audio219536, AudioItem audioitem) {
		activity = audio219536;
		item = audioitem;
	}

	/**
	 * Gives the same result as a null trackInfo in Audio219536TrackInfoListener, except that prepareTrackInfoDialog
	 * runs before the fields are filled.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.endTrackInfoLookup();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Runs after all six fields are assigned, so the text data reflects this item.
		activity.updateTrackInfoTextdata();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
