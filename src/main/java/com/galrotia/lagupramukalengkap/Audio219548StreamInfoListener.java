package com.galrotia.lagupramukalengkap;

	final class Audio219548StreamInfoListener implements
			MetadataFetchTask.ResultListener
	{

		final Audio219548 this$0;
		final AudioItem val$a;

		@Override
		public final void onResult(TrackResult trackResult)
		{
			this$0.showTrackInfo(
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
				this$0.lastBadHtml = s;
				return;

			case -2:
			default:
				return;

			case -1:
				this$0.lastBadHtml = s;
				break;
			}
		}

		Audio219548StreamInfoListener(Audio219548 activity, AudioItem audioItem)
		{
			// Deklarasi awal

			this$0 = activity;
			val$a = audioItem;
		}
	}
