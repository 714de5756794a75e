/*
 * Track info callback for one Audio219527 item. It removes dialog 3, ends the lookup, and copies
 * the item's title and description plus the received artist, album and year, or empty strings when
 * info is null. It then normalizes the texts, sets showingTrackInfo, and calls
 * prepareTrackInfoDialog only after all fields are set, before opening dialog 2.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219527TrackInfoListener implements TrackInfoCallback {
	final Audio219527 outer;
	final AudioItem      item;

	Audio219527TrackInfoListener(Audio219527 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		this.outer.endTrackInfoLookup();
		this.outer.titleText = this.item.title;
		if (info != null) {
			this.outer.artistText = info.artist;
			this.outer.albumText = info.album;
			this.outer.yearText = info.year;
		} else {
			this.outer.artistText = "";
			this.outer.albumText = "";
			this.outer.yearText = "";
		}

		// Always cleared, whether or not info is available.
		this.outer.shoutcastText = "";
		this.outer.descriptionText = this.item.description;
		this.outer.updateTrackInfoTextdata();
		this.outer.showingTrackInfo = true;
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
