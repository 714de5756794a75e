package com.galrotia.lagupramukalengkap;

final class Audio219521TrackInfoListener implements TrackInfoCallback {
	final Audio219521 this$0;
	final AudioItem val$item;

	Audio219521TrackInfoListener(Audio219521 audio219521, AudioItem item) {
		this.this$0 = audio219521;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.setTrackInfoTexts();

		this.this$0.trackInfoTitle = this.val$item.title;
		// A null trackInfo clears artist, album and year, so values from a previously shown item
		// never carry over.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;

		this.this$0.updateTrackInfoTextdata();
		// Set before prepareTrackInfoDialog runs, unlike the fallback path, which calls it before
		// this flag is set.
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
