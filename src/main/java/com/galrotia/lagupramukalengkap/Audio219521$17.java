package com.galrotia.lagupramukalengkap;

final class Audio219521$17 implements TrackInfoCallback {
	final Audio219521 this$0;
	final AudioItem val$item;

	Audio219521$17(Audio219521 audio219521, AudioItem item) {
		this.this$0 = audio219521;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		this.this$0.removeDialog(3);
		Audio219521.access$5300(this.this$0);

		this.this$0.infoTitle = this.val$item.title;
		// A null trackInfo clears artist, album and year, so values from a previously shown item
		// never carry over.
		if (trackInfo != null) {
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoYear = trackInfo.year;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		this.this$0.infoNotes = "";
		this.this$0.infoDescription = this.val$item.description;

		Audio219521.access$5100(this.this$0);
		// Set before access$5500 runs, unlike the fallback path, which calls it before this flag
		// is set.
		this.this$0.trackInfoReady = true;
		Audio219521.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
