/*
 * Shows the track info dialog from the item's title and description alone, after removing dialog 3
 * and ending the lookup. Artist, album, year and the Shoutcast text are blanked.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219517BasicTrackInfoRunnable 
		implements Runnable {
	final AudioItem item;
	final Audio219517 outer;

	Audio219517BasicTrackInfoRunnable(Audio219517 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.endTrackInfoLookup();
		// Runs before any field is assigned, in contrast to the details listener.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoTextdata();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
