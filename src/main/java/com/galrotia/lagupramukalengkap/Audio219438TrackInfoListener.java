/*
 * Callback that turns a TrackInfo lookup result for one AudioItem into the activity's track-info
 * fields and then opens dialog 2; title and description always come from the item, while artist,
 * album and year come from the result.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219438TrackInfoListener implements TrackInfoCallback {
	final Audio219438 audio;
	final AudioItem item;
	
	Audio219438TrackInfoListener(Audio219438 activity, AudioItem audioItem) {
		audio = activity; item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. The fields are set before
		// prepareTrackInfoDialog reads them.
		audio.removeDialog(3);
		audio.endTrackInfoLookup();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			// When track info is null, artist, album and year are blanked so the previous track's
			// values do not show.
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		// Here the scroll reset comes after prepareTrackInfoDialog, the reverse of the basic
		// runnable's order.
		audio.resetTrackInfoScroll();
		audio.showDialog(2);
	}
}
