package com.galrotia.lagupramukalengkap;

	final class Audio219548StreamInfoListener implements
			MetadataFetchTask.ResultListener
	{

		final Audio219548 outer;
		final AudioItem val$a;

		@Override
		public final void onResult(TrackResult trackResult)
		{
			outer.showTrackInfo(
					val$a, trackResult);
			return;
		}

		@Override
		public final void onError(String s, int i)
		{
			// Codes -1 and -3 keep the returned text in lastBadHtml. Code -2 and any other code
			// are ignored.
			switch (i)
			{
			case -3:
				outer.lastBadHtml = s;
				return;

			case -2:
			default:
				return;

			case -1:
				outer.lastBadHtml = s;
				break;
			}
		}

		Audio219548StreamInfoListener(Audio219548 activity, AudioItem audioItem)
		{
			// Deklarasi awal

			outer = activity;
			val$a = audioItem;
		}
	}
