/*
 * Turns a TrackInfoCallback result for one AudioItem into Audio219555's track info dialog. It
 * removes dialog 3, ends the lookup, sets the six fields, runs updateTrackInfoTextdata, sets
 * showingTrackInfo, calls prepareTrackInfoDialog and shows dialog 2.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219555TrackInfoListener implements TrackInfoCallback 
	{
		final Audio219555 outer;
		final AudioItem item;

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			outer.removeDialog(3);
			outer.endTrackInfoLookup();
			outer.trackInfoTitle = item.title;
			// With a null result the dialog still opens, showing empty artist, album and year
			// rather than values left over from an earlier item.
			if (trackInfo != null) {
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
			}
			else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.updateTrackInfoTextdata();
			outer.showingTrackInfo = true;
			outer.prepareTrackInfoDialog();
			outer.showDialog(2);
		}
		
		Audio219555TrackInfoListener(Audio219555 audio, AudioItem item) {
			this.outer = audio;
			this.item = item;
		}
	}
