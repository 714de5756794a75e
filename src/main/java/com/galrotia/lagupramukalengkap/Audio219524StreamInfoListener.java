/*
 * Links a metadata fetch back to its activity for one fixed item. onResult passes the item and the
 * result to showTrackInfo. onError only writes lastBadHtml, so an error alone never closes a
 * dialog or shows anything.
 */
package com.galrotia.lagupramukalengkap;

/**
 * Shows the result of a track lookup; on error codes -3 and -1 remembers the URL.
 */
final class Audio219524StreamInfoListener implements MetadataFetchTask.ResultListener {
	final Audio219524 audio;
	final AudioItem item;
	Audio219524StreamInfoListener(Audio219524 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only these two codes record the URL; every other error code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = url;
		}
	}
}
