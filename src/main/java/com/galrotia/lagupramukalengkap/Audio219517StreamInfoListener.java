/*
 * Receives a metadata fetch outcome for one AudioItem. A result opens the dialog through
 * showTrackInfoDialog, and the codes -3 and -1 store the returned text in lastBadHtml.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219517StreamInfoListener implements 
		MetadataFetchTask.ResultListener {
	
	final AudioItem item;
	final Audio219517 outer;

	Audio219517StreamInfoListener(Audio219517 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackResult result) {
		// The item goes along with the result so the dialog can use the item's own fields.
		outer.showTrackInfoDialog(item, result);
	}

	/**
	 * Any other state returns without touching lastBadHtml, so earlier stored text survives.
	 */
	@Override
	public final void onError(String html, int state) {
		// only these two states keep the returned text
		switch (state) {
		case -3:
			break;
		case -1:
			break;
		default:
			return;
		}
		outer.lastBadHtml = html;
	}
}
