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
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the text in lastBadHtml. Any other error is dropped.
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

	final Audio219544 activity;
	final AudioItem item;
}
