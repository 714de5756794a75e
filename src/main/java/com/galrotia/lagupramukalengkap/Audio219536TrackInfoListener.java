/*
 * Callback for a finished track info lookup on Audio219536 that fills the activity's track info
 * fields for one item and shows dialog 2. Title and description always come from the item, and
 * trackInfoShoutcast is always blank.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219536TrackInfoListener implements TrackInfoCallback {

	final Audio219536 activity;
	final AudioItem item;

	Audio219536TrackInfoListener(Audio219536 audio219536, AudioItem audioitem) {
		activity = audio219536;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		// The lookup is ended before any field is written, in both the null and non-null cases.
		activity.endTrackInfoLookup();
		activity.trackInfoTitle = item.title;
		// A null trackInfo still opens dialog 2, with artist, album and year set to empty strings.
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
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoTextdata();
		// All info fields and showingTrackInfo are set before showDialog(2) is called.
		activity.showingTrackInfo = true;
		// Here the dialog is prepared only after the text data is updated, while the basic
		// runnable prepares it before the fields are filled.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

}
