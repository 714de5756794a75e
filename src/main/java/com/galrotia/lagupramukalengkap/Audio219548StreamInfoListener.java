/*
 * Connects a MetadataFetchTask to Audio219548 for one AudioItem: a result goes to showTrackInfo
 * with that item, and selected error codes keep the url in lastBadHtml.
 */
package com.galrotia.lagupramukalengkap;

	final class Audio219548StreamInfoListener implements
			MetadataFetchTask.ResultListener
	{

		final Audio219548 outer;
		final AudioItem item;

		@Override
		public final void onResult(TrackResult trackResult)
		{
			outer.showTrackInfo(
					item, trackResult);
			return;
		}

		@Override
		public final void onError(String url, int error)
		{
			// Codes -1 and -3 keep the returned text in lastBadHtml. Code -2 and any other code
			// are ignored.
			switch (error)
			{
			case -3:
				outer.lastBadHtml = url;
				return;

			case -2:
			default:
				return;

			// This label sits after default but is still reached for -1, because switch labels
			// match by value, not by their order.
			case -1:
				outer.lastBadHtml = url;
				break;
			}
		}

		Audio219548StreamInfoListener(Audio219548 activity, AudioItem audioItem)
		{
			// Deklarasi awal

			outer = activity;
			item = audioItem;
		}
	}
