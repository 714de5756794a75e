/*
 * Listener tied to one item for a metadata fetch: a result goes to the activity's showTrackInfo
 * together with that item, and an error only records the url on the activity for certain codes.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219536StreamInfoListener implements MetadataFetchTask.ResultListener {

	final Audio219536 activity;
	final AudioItem item;

	Audio219536StreamInfoListener(Audio219536 audio219536, AudioItem audioitem) {
		activity = audio219536;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int responseCode) {
		// Codes -3 and -1 keep the url in lastBadHtml. Every other code is ignored.
		switch (responseCode) {
		case -3:
		case -1:
			activity.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
