package com.galrotia.lagupramukalengkap;

final class Audio219555BasicTrackInfoRunnable implements Runnable 
	{
		final Audio219555 outer;
		final AudioItem val$item;

		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.setTrackInfoTexts();
			outer.prepareTrackInfoDialog();
			outer.trackInfoTitle = val$item.title;
			// With no track info, the dialog shows only the item's title and description, and
			// every other field is emptied.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = val$item.description;
			outer.updateTrackInfoTextdata();
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
		
		Audio219555BasicTrackInfoRunnable(Audio219555 audio, AudioItem item) {
			this.outer = audio;
			this.val$item = item;
		}
	}
