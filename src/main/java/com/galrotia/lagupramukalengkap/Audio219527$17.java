package com.galrotia.lagupramukalengkap;

final class Audio219527$17 implements TrackInfoCallback {
	final Audio219527 outer;
	final AudioItem      item;

	Audio219527$17(Audio219527 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		Audio219527.access$5300(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		if (info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		// Always cleared, whether or not info is available.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio219527.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		Audio219527.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}
