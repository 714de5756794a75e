package com.galrotia.lagupramukalengkap;

final class Audio219555TrackInfoListener implements TrackInfoCallback 
	{
		final Audio219555 this$0;
		final AudioItem val$item;

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			this$0.removeDialog(3);
			this$0.setTrackInfoTexts();
			this$0.trackInfoTitle = val$item.title;
			// With a null result the dialog still opens, showing empty artist, album and year
			// rather than values left over from an earlier item.
			if (trackInfo != null) {
				this$0.trackInfoArtist = trackInfo.artist;
				this$0.trackInfoAlbum = trackInfo.album;
				this$0.trackInfoYear = trackInfo.year;
			}
			else {
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";
			}
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$item.description;
			this$0.updateTrackInfoTextdata();
			this$0.showingTrackInfo = true;
			this$0.prepareTrackInfoDialog();
			this$0.showDialog(2);
		}
		
		Audio219555TrackInfoListener(Audio219555 audio, AudioItem item) {
			this.this$0 = audio;
			this.val$item = item;
		}
	}
