/*
 * Track info callback for one fixed item. onTrackInfo ends the lookup and copies the item's title
 * and description, plus the received artist, album and year, into the activity's fields. It then
 * blanks shoutcast, normalizes the texts, marks the dialog as showing and opens it. Unlike the
 * basic runnable, it calls prepareTrackInfoDialog only after every field is set.
 */
package com.galrotia.lagupramukalengkap;

/**
 * Fills the track info dialog with the received track info and shows it.
 */
final class Audio219524TrackInfoListener implements TrackInfoCallback {
	final Audio219524 audio;
	final AudioItem item;
	Audio219524TrackInfoListener(Audio219524 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
		// year empty rather than null.
		audio.removeDialog(3);
		audio.endTrackInfoLookup();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoTextdata();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);		
	}
}
