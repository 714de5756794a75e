/*
 * Listener for a MetadataFetchTask bound to one AudioItem: a successful TrackResult goes with that
 * item to the activity's showTrackInfo, and a failure can only record the returned page in
 * lastBadHtml.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219438StreamInfoListener implements MetadataFetchTask.ResultListener {
	final Audio219438 audio;
	final AudioItem item;
	
	Audio219438StreamInfoListener(Audio219438 activity, AudioItem audioItem) {
		audio = activity; item = audioItem;
	}
	@Override
	public final void onResult(TrackResult result) { audio.showTrackInfo(item, result); }
	@Override
	public final void onError(String html, int status) {
		// Keep the page for statuses -3 and -1.
		if (status == -3 || status == -1) {
			// Only statuses -3 and -1 keep the page. Any other status leaves the previously kept
			// page in place.
			audio.lastBadHtml = html;
		}
	}
}
