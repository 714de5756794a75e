/*
 * Runnable that shows dialog 2 for an audio item without looked-up metadata, writing the
 * activity's track-info fields itself so only title and description appear.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219438BasicTrackInfoRunnable implements Runnable {
	final Audio219438 audio;
	final AudioItem item;
	
	Audio219438BasicTrackInfoRunnable(Audio219438 activity, AudioItem audioItem) {
		audio = activity; item = audioItem;
	}
	
	@Override
	public final void run() {
		// This is the fallback when no track info is available. Artist, album and year are
		// blanked, and the fields are set before prepareTrackInfoDialog and showDialog(2).
		audio.removeDialog(3);
		audio.endTrackInfoLookup();
		// Unlike Audio219438TrackInfoListener, the scroll reset here happens before the fields are
		// filled, not after.
		audio.resetTrackInfoScroll();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
