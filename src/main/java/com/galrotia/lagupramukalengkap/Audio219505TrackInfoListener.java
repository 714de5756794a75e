/*
 * Turns a TrackInfo result for one AudioItem into the Audio219505 screen's track info fields and
 * opens dialog 2. onTrackInfo removes dialog 3 and calls endTrackInfoLookup, takes title and
 * description from the item and artist, album and year from info, and clears the shoutcast text.
 * It then calls fillEmptyTrackInfoTexts and resetTrackInfoScroll before showDialog(2).
 */
package com.galrotia.lagupramukalengkap;

final class Audio219505TrackInfoListener implements TrackInfoCallback {
	final Audio219505 outer;
	final AudioItem item;

	Audio219505TrackInfoListener(
		Audio219505 activity,
		AudioItem audioitem)
	{
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.endTrackInfoLookup();
		outer.trackInfoTitle = item.title;
		// A null info still opens dialog 2, with artist, album and year set to empty strings
		// rather than null.
		if(info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.fillEmptyTrackInfoTexts();
		// Set after the view is filled and before dialog 2 is shown.
		outer.showingTrackInfo = true;
		outer.resetTrackInfoScroll();
		outer.showDialog(2);
	}
}
