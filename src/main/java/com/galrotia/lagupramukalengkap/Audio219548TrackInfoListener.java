package com.galrotia.lagupramukalengkap;

	final class Audio219548TrackInfoListener implements
			TrackInfoCallback
	{

		final Audio219548 this$0;
		final AudioItem val$a;

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			// Dialog 3 is closed before dialog 2 shows the track info. A null trackInfo leaves
			// artist, album and year empty rather than stale.
			this$0.removeDialog(3);
			this$0.endTrackInfoLookup();
			this$0.trackInfoTitle = val$a.title;
			if (trackInfo != null)
			{
				this$0.trackInfoArtist = trackInfo.artist;
				this$0.trackInfoAlbum = trackInfo.album;
				this$0.trackInfoYear = trackInfo.year;
			}
			else
			{
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";
			}
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$a.description;
			this$0.fillEmptyTrackInfoTexts();
			this$0.showingTrackInfo = true;
			this$0.resetTrackInfoScroll();
			this$0.showDialog(2);
		}

		Audio219548TrackInfoListener(Audio219548 activity, AudioItem audioItem)
		{
			// Deklarasi awal

			this$0 = activity;
			val$a = audioItem;
		}
	}
