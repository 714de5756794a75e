/*
 * Shows the track info dialog for an item when no fetched metadata is used, filling only its title
 * and description.
 */
package com.galrotia.lagupramukalengkap;

final class ItemInfoRunnable implements Runnable {
	final AudioItem item;

    ItemInfoRunnable(Audio219434 audio219434, AudioItem audioItem) {
        this.activity = audio219434;
        this.item = audioItem;
	}

    final Audio219434 activity;

    @Override
	public final void run() {
		// Removes dialog 3, then sets the fields and updates the track info before it shows dialog
		// 2; the artist, album, year and shoutcast fields are blanked.
		activity.removeDialog(3);
		Audio219434.finishTrackInfoRequest(activity);
		Audio219434.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		Audio219434.updateTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
