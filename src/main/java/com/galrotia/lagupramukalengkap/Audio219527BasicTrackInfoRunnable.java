/*
 * Runnable for Audio219527 that shows the track info dialog with just the item's own title and
 * description. It closes dialog 3, ends the lookup, blanks artist, album, year and shoutcast,
 * normalizes the texts, sets showingTrackInfo and opens dialog 2.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219527BasicTrackInfoRunnable implements Runnable {
	final Audio219527 outer;
	final AudioItem      item;

	Audio219527BasicTrackInfoRunnable(Audio219527 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.endTrackInfoLookup();
		this.outer.prepareTrackInfoDialog();
		this.outer.titleText = this.item.title;
		this.outer.artistText = "";
		this.outer.albumText = "";
		this.outer.yearText = "";
		this.outer.shoutcastText = "";
		this.outer.descriptionText = this.item.description;
		this.outer.updateTrackInfoTextdata();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
