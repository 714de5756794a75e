/*
 * Fills the activity's track info from a callback and shows dialog 2 after removing dialog 3.
 */
package com.galrotia.lagupramukalengkap;

final class ItemTrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;

	ItemTrackInfoCallback(Audio219434 audio219434, AudioItem audioItem) {
		this.activity = audio219434;
		this.item = audioItem;
	}

	final Audio219434 activity;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio219434.finishTrackInfoRequest(activity);
		activity.trackInfoTitle = this.item.title;
		// A null trackInfo blanks the artist, album and year; the title and description always
		// come from the item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		Audio219434.updateTrackInfo(activity);
		activity.showingTrackInfo = true;
		// Here the dialog is prepared after updateTrackInfo, which is the reverse of the order in
		// ItemInfoRunnable.
		Audio219434.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
