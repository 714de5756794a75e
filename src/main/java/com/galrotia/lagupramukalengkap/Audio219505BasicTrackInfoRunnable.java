/*
 * Runnable that opens track info dialog 2 on an Audio219505 screen from the item alone, with no
 * fetched metadata. run removes dialog 3, calls endTrackInfoLookup and resetTrackInfoScroll, fills
 * the shared trackInfo fields and calls fillEmptyTrackInfoTexts, and only then sets
 * showingTrackInfo and shows the dialog.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219505BasicTrackInfoRunnable implements Runnable {
	final Audio219505 outer;
	final AudioItem item;

	Audio219505BasicTrackInfoRunnable(
		Audio219505 activity,
		AudioItem audioitem)
	{
		outer = activity;
		item = audioitem;
	}

	/**
	 * Same result as a null TrackInfo in Audio219505TrackInfoListener, except that the scroll position is reset
	 * before the fields are filled.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.endTrackInfoLookup();
		outer.resetTrackInfoScroll();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.fillEmptyTrackInfoTexts();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
