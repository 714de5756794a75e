package com.galrotia.lagupramukalengkap;

final class Audio219521BasicTrackInfoRunnable implements Runnable {
	final Audio219521 this$0;
	final AudioItem val$item;

	Audio219521BasicTrackInfoRunnable(Audio219521 audio219521, AudioItem audioItem) {
		this.this$0 = audio219521;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback with no track info: only the title and description come from the item.
		this.this$0.removeDialog(3);
		this.this$0.setTrackInfoTexts();
		this.this$0.prepareTrackInfoDialog();

		this.this$0.trackInfoTitle = this.val$item.title;
		// Cleared explicitly so fields from an earlier item do not reappear in dialog 2.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;

		this.this$0.updateTrackInfoTextdata();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
