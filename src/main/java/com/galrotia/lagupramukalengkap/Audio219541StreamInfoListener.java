/*
 * onResult hands each result together with the bound item to the activity's showTrackInfo, and
 * onError may record the message on the activity.
 */
package com.galrotia.lagupramukalengkap;

/**
 * Passes metadata fetch results for one item to the activity.
 */
final class Audio219541StreamInfoListener implements MetadataFetchTask.ResultListener {
    final Audio219541 activity;
    final AudioItem item;
    
    Audio219541StreamInfoListener(Audio219541 audio, AudioItem audioItem) {
	activity = audio;
	item = audioItem;
    }
    
    @Override
    public final void onResult(TrackResult trackResult) {
	activity.showTrackInfo(item, trackResult);
    }
    
    @Override
    public final void onError(String message, int code) {
	switch(code) {
	    // For codes -3 and -1 the message is kept in lastBadHtml. Code -2 and any other code are
	    // ignored.
	    case -3:
	    case -1:
		// No break here: -3 and -1 fall through to case -2, whose break ends the switch after the
		// assignment.
		activity.lastBadHtml = message;
	    case -2:
		break;
	}
    }
}
