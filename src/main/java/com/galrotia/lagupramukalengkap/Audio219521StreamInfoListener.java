/*
 * Listener for a MetadataFetchTask, bound to one Audio219521 and AudioItem. Results go with the
 * item to showTrackInfo, and errors can only set lastBadPage.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219521StreamInfoListener implements MetadataFetchTask.ResultListener {
	final Audio219521 audio;
	final AudioItem item;

	Audio219521StreamInfoListener(Audio219521 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackResult metadata) {
		// metadata is forwarded unchecked, including when it is null.
		this.audio.showTrackInfo(this.item,
				metadata);
	}

	@Override
	public final void onError(String errorDescription, int errorCode) {
		// Only error codes -3 and -1 record the description; all other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.audio.lastBadPage = errorDescription;
		}
	}
}
