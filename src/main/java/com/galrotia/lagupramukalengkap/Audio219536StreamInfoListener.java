package com.galrotia.lagupramukalengkap;

final class Audio219536StreamInfoListener implements MetadataFetchTask.ResultListener {

	final Audio219536 activity;
	final AudioItem val$audioItem;

	Audio219536StreamInfoListener(Audio219536 audio219536, AudioItem audioitem) {
		activity = audio219536;
		val$audioItem = audioitem;
	}

	@Override
	public final void onResult(TrackResult tracks) {
		activity.showTrackInfo(val$audioItem, tracks);
	}

	@Override
	public final void onError(String artist, int responseCode) {
		// Codes -3 and -1 keep the artist in lastBadHtml. Every other code is ignored.
		switch (responseCode) {
		case -3:
		case -1:
			activity.lastBadHtml = artist;
			break;
		default:
			break;
		}
	}
}
