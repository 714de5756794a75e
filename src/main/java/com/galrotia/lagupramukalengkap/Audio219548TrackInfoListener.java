/*
 * Receives a TrackInfoCallback result for one AudioItem and shows Audio219548's track info dialog.
 * The six trackInfo fields are filled from the item and the result before fillEmptyTrackInfoTexts
 * and showDialog(2).
 */
package com.galrotia.lagupramukalengkap;

	final class Audio219548TrackInfoListener implements
			TrackInfoCallback
	{

		final Audio219548 outer;
		final AudioItem item;

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			// Dialog 3 is closed before dialog 2 shows the track info. A null trackInfo leaves
			// artist, album and year empty rather than stale.
			outer.removeDialog(3);
			outer.endTrackInfoLookup();
			outer.trackInfoTitle = item.title;
			if (trackInfo != null)
			{
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
			}
			else
			{
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			// This path always empties the shoutcast field, so stream status from an earlier
			// lookup is not shown.
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.fillEmptyTrackInfoTexts();
			outer.showingTrackInfo = true;
			outer.resetTrackInfoScroll();
			outer.showDialog(2);
		}

		Audio219548TrackInfoListener(Audio219548 activity, AudioItem audioItem)
		{
			// Deklarasi awal

			outer = activity;
			item = audioItem;
		}
	}
