/*
 * Deferred step for Audio219555, built with the activity and one AudioItem, used when a lookup
 * ends without fetched data. It removes dialog 3, ends the lookup, calls prepareTrackInfoDialog,
 * fills the fields and shows dialog 2.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219555BasicTrackInfoRunnable implements Runnable 
	{
		final Audio219555 outer;
		final AudioItem item;

		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.endTrackInfoLookup();
			outer.prepareTrackInfoDialog();
			outer.trackInfoTitle = item.title;
			// With no track info, the dialog shows only the item's title and description, and
			// every other field is emptied.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.updateTrackInfoTextdata();
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
		
		Audio219555BasicTrackInfoRunnable(Audio219555 audio, AudioItem item) {
			this.outer = audio;
			this.item = item;
		}
	}
