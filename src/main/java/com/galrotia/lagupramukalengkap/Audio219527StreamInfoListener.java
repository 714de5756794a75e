/*
 * Metadata fetch listener for one Audio219527 item. A result goes straight to the activity's
 * showTrackInfo with the stored item. An error never closes a dialog or shows anything; at most it
 * records lastBadHtml.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219527StreamInfoListener implements MetadataFetchTask.ResultListener {
	final Audio219527 outer;
	final AudioItem      item;

	Audio219527StreamInfoListener(Audio219527 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackResult result) {
		this.outer.showTrackInfo(this.item, result);
	}

	/**
	 * Only codes -3 and -1 record the source; other codes are ignored.
	 */
	@Override
	public final void onError(String source, int code) {
		if (code == -3 || code == -1) {
			this.outer.lastBadHtml = source;
		}

	}
}
