/*
 * Passes the outcome of a metadata fetch for one captured item to its Audio219529 owner. A result
 * goes to showTrackInfo with that item, and an error may record the failing URL in lastBadHtml.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219529StreamInfoListener implements MetadataFetchTask.ResultListener {
	final Audio219529 owner;
	final AudioItem item;
	Audio219529StreamInfoListener(Audio219529 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}
	public final void onResult(TrackResult result) {
		owner.showTrackInfo(item, result);
	}
	/**
	 * Only statuses -3 and -1 record the URL. Other values are ignored.
	 */
	public final void onError(String url, int status) {
		if(status==-3 || status==-1){
			owner.lastBadHtml = url;
		}
	}
}
