package com.galrotia.lagupramukalengkap;

final class Audio219555StreamInfoListener implements MetadataFetchTask.ResultListener 
	{
		final Audio219555 outer;
		final AudioItem val$item;

		@Override
		public final void onResult(final TrackResult trackMetadata) {
			outer.showTrackInfo(val$item, trackMetadata);
		}
		
		@Override
		public final void onError(final String html, final int n) {
			// Only failure codes -3 and -1 keep the returned text as the last track info error;
			// other codes are ignored.
			if (n == -3 || n == -1) {
				outer.lastBadHtml = html;
			}
		}
		
		Audio219555StreamInfoListener(Audio219555 audio, AudioItem item) {
			this.outer = audio;
			this.val$item = item;
		}
	}
