/*
 * Callback that completes a track-info lookup for one AudioItem on Audio219521. It closes dialog 3
 * and ends the lookup. It takes the title and description from the item, and artist, album and
 * year from the TrackInfo when one arrives. It then refreshes the text and opens dialog 2 after
 * prepareTrackInfoDialog.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219521TrackInfoListener implements TrackInfoCallback {
	final Audio219521 outer;
	final AudioItem item;

	Audio219521TrackInfoListener(Audio219521 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		this.outer.removeDialog(3);
		this.outer.endTrackInfoLookup();

		this.outer.trackInfoTitle = this.item.title;
		// A null trackInfo clears artist, album and year, so values from a previously shown item
		// never carry over.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Shoutcast is emptied on every call, whatever the TrackInfo holds.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;

		this.outer.updateTrackInfoTextdata();
		// Set before prepareTrackInfoDialog runs, unlike the fallback path, which calls it before
		// this flag is set.
		this.outer.showingTrackInfo = true;
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
