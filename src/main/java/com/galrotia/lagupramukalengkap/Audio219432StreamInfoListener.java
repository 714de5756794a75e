/*
 * Delivers the outcome of a MetadataFetchTask for the item captured at construction. A result goes
 * to the outer activity's showTrackInfo together with that item, and an error may record the url
 * in lastBadHtml.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219432StreamInfoListener implements MetadataFetchTask.ResultListener
{
	final Audio219432 outer;
	final AudioItem trackItem;

    Audio219432StreamInfoListener(Audio219432 audio219432, AudioItem audioitem)
    {
        outer = audio219432;
        trackItem = audioitem;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        // The result is passed on together with the item captured when this listener was created.
        outer.showTrackInfo(trackItem, result);
    }

    @Override
    public final void onError(String url, int code)
    {
		// Only codes -3 and -1 keep the url. Other codes are dropped.
		if(code == -3 || code == -1)
			outer.lastBadHtml = url;
	}
}
