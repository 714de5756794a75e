package com.galrotia.lagupramukalengkap;

final class Audio219517BasicTrackInfoRunnable 
		implements Runnable {
	final AudioItem item;
	final Audio219517 this$0;

	Audio219517BasicTrackInfoRunnable(Audio219517 audio, AudioItem audioItem) {
		this$0 = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.setTrackInfoTexts();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoTextdata();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
