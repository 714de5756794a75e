/*
 * Connects a MetadataFetchTask to Audio219544 for one AudioItem. A result is passed with that item
 * to handleTrackResult, and an error may record the url argument in lastBadHtml.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219544StreamInfoListener implements MetadataFetchTask.ResultListener {

	Audio219544StreamInfoListener(Audio219544 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        activity.handleTrackResult(item, trackresult);
    }

    @Override
    public final void onError(String url, int error) {
        // Only error codes -3 and -1 keep the text in lastBadHtml. Any other error is dropped.
        if (error == -3 || error == -1)
            activity.lastBadHtml = url;
    }

	final Audio219544 activity;
	final AudioItem item;
}
