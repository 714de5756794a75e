package com.galrotia.lagupramukalengkap;

final class Audio219555BasicTrackInfoRunnable implements Runnable 
	{
		final Audio219555 this$0;
		final AudioItem val$item;

		@Override
		public final void run() {
			this$0.removeDialog(3);
			this$0.setTrackInfoTexts();
			this$0.prepareTrackInfoDialog();
			this$0.trackInfoTitle = val$item.title;
			// With no track info, the dialog shows only the item's title and description, and
			// every other field is emptied.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$item.description;
			this$0.updateTrackInfoTextdata();
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		}
		
		Audio219555BasicTrackInfoRunnable(Audio219555 audio, AudioItem item) {
			this.this$0 = audio;
			this.val$item = item;
		}
	}
