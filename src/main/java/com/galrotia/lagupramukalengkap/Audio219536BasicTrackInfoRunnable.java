package com.galrotia.lagupramukalengkap;

final class Audio219536BasicTrackInfoRunnable implements Runnable {

	final Audio219536 activity;
	final AudioItem val$audioItem;

	Audio219536BasicTrackInfoRunnable(Audio219536 audio219536, AudioItem audioitem) {
		activity = audio219536;
		val$audioItem = audioitem;
	}

	/**
	 * Gives the same result as a null trackInfo in Audio219536TrackInfoListener, except that prepareTrackInfoDialog
	 * runs before the fields are filled.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.setTrackInfoTexts();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = val$audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$audioItem.description;
		activity.updateTrackInfoTextdata();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
