/*
 * Fills the activity's track info fields with only the item's own title and description, then
 * opens dialog 2 after closing dialog 3. All work happens in run, which touches the activity's
 * dialogs and fields, so it belongs on the activity's UI thread.
 */
package com.galrotia.lagupramukalengkap;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio219524BasicTrackInfoRunnable implements Runnable {
	final Audio219524 audio;
	final AudioItem item;
	Audio219524BasicTrackInfoRunnable(Audio219524 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Only the item's own title and description are shown; every fetched field is blanked
		// before binding.
		audio.removeDialog(3);
		audio.endTrackInfoLookup();
		// prepareTrackInfoDialog runs here before the fields are filled, whereas the listener
		// classes call it last, after updateTrackInfoTextdata.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoTextdata();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
