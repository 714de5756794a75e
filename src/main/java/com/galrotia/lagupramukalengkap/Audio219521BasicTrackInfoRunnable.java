/*
 * Runnable for Audio219521 that closes dialog 3, ends the track-info lookup, and opens dialog 2
 * filled only from the AudioItem it holds, with artist, album, year and shoutcast emptied.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219521BasicTrackInfoRunnable implements Runnable {
	final Audio219521 outer;
	final AudioItem item;

	Audio219521BasicTrackInfoRunnable(Audio219521 outer, AudioItem audioItem) {
		this.outer = outer;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback with no track info: only the title and description come from the item.
		this.outer.removeDialog(3);
		this.outer.endTrackInfoLookup();
		// prepareTrackInfoDialog runs before any field is assigned here, while the listener path
		// calls it last.
		this.outer.prepareTrackInfoDialog();

		this.outer.trackInfoTitle = this.item.title;
		// Cleared explicitly so fields from an earlier item do not reappear in dialog 2.
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;

		this.outer.updateTrackInfoTextdata();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
