package com.galrotia.lagupramukalengkap;

final class Audio219521$18 implements Runnable {
	final Audio219521 this$0;
	final AudioItem val$item;

	Audio219521$18(Audio219521 audio219521, AudioItem audioItem) {
		this.this$0 = audio219521;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback with no track info: only the title and description come from the item.
		this.this$0.removeDialog(3);
		Audio219521.access$5300(this.this$0);
		Audio219521.access$5500(this.this$0);

		this.this$0.infoTitle = this.val$item.title;
		// Cleared explicitly so fields from an earlier item do not reappear in dialog 2.
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoNotes = "";
		this.this$0.infoDescription = this.val$item.description;

		Audio219521.access$5100(this.this$0);
		this.this$0.trackInfoReady = true;
		this.this$0.showDialog(2);
	}
}
