/*
 * Forwards a MetadataFetchTask outcome for one AudioItem to Audio219555: results go to
 * showTrackInfo with that item, and some errors are kept in lastBadHtml.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219555StreamInfoListener implements MetadataFetchTask.ResultListener 
	{
		final Audio219555 outer;
		final AudioItem item;

		@Override
		public final void onResult(final TrackResult trackMetadata) {
			outer.showTrackInfo(item, trackMetadata);
		}
		
		@Override
		public final void onError(final String html, final int error) {
			// Only failure codes -3 and -1 keep the returned text as the last track info error;
			// other codes are ignored.
			if (error == -3 || error == -1) {
				outer.lastBadHtml = html;
			}
		}
		
		Audio219555StreamInfoListener(Audio219555 audio, AudioItem item) {
			this.outer = audio;
			this.item = item;
		}
	}
