/*
 * Passes a metadata fetch result for one item on to the activity.
 */
package com.galrotia.lagupramukalengkap;

final class ItemResultListener implements MetadataFetchTask.ResultListener {
    final AudioItem item;

    ItemResultListener(Audio219434 audio219434, AudioItem audioItem) {
        this.activity = audio219434;
        this.item = audioItem;
    }

    final Audio219434 activity;

    @Override
	public final void onResult(TrackResult trackResult) {
		this.activity.showTrackInfo(this.item, trackResult);
	}

	@Override
	public final void onError(String message, int reason) {
		// Only reasons -1 and -3 store the message as lastFailedUrl; any other reason is ignored.
		switch (reason) {
		case -1:
		case -3:
			activity.lastFailedUrl = message;
		}
	}
}
