/*
 * Deferred step for Audio219548, built with the activity and one AudioItem. It ends a track info
 * lookup that has no fetched data and opens dialog 2 from the item alone.
 */
package com.galrotia.lagupramukalengkap;

	final class Audio219548BasicTrackInfoRunnable implements
			Runnable
	{

		final Audio219548 outer;
		final AudioItem item;

		@Override
		public final void run()
		{
			// This matches the null-info track callback: only title and description are filled
			// before dialog 2 opens.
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

		/**
		 * Both arguments go into final fields and are read only when run executes.
		 */
		Audio219548BasicTrackInfoRunnable(Audio219548 activity, AudioItem audioItem)
		{
			// Deklarasi awal

			outer = activity;
			item = audioItem;
		}
	}
