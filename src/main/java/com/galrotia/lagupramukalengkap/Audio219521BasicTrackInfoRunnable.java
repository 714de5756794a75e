package com.galrotia.lagupramukalengkap;

final class Audio219521BasicTrackInfoRunnable implements Runnable {
	final Audio219521 outer;
	final AudioItem val$item;

	Audio219521BasicTrackInfoRunnable(Audio219521 audio219521, AudioItem audioItem) {
		this.outer = audio219521;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback with no track info: only the title and description come from the item.
		this.outer.removeDialog(3);
		this.outer.setTrackInfoTexts();
		this.outer.prepareTrackInfoDialog();

		this.outer.trackInfoTitle = this.val$item.title;
		// Cleared explicitly so fields from an earlier item do not reappear in dialog 2.
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.val$item.description;

		this.outer.updateTrackInfoTextdata();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
