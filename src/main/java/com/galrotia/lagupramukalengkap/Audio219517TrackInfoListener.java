package com.galrotia.lagupramukalengkap;

final class Audio219517TrackInfoListener 
		implements TrackInfoCallback {
	final AudioItem item;
	final Audio219517 this$0;

	Audio219517TrackInfoListener(Audio219517 audio, AudioItem audioItem) {
		this$0 = audio;
		item = audioItem;
	}

	/**
	 * Null track info clears artist, album and year to empty strings so nothing from a previous
	 * item remains. Title and description always come from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.setTrackInfoTexts();
		this$0.trackInfoTitle = item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoTextdata();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}

}
