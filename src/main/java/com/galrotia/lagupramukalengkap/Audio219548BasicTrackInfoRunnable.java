package com.galrotia.lagupramukalengkap;

	final class Audio219548BasicTrackInfoRunnable implements
			Runnable
	{

		final Audio219548 this$0;
		final AudioItem val$a;

		@Override
		public final void run()
		{
			// This matches the null-info track callback: only title and description are filled
			// before dialog 2 opens.
			this$0.removeDialog(3);
			this$0.endTrackInfoLookup();
			this$0.resetTrackInfoScroll();
			this$0.trackInfoTitle = val$a.title;
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$a.description;
			this$0.fillEmptyTrackInfoTexts();
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		}

		Audio219548BasicTrackInfoRunnable(Audio219548 activity, AudioItem audioItem)
		{
			// Deklarasi awal

			this$0 = activity;
			val$a = audioItem;
		}
	}
