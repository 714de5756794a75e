/*
 * Receives the outcome of a MetadataFetchTask for one item and forwards it to outer. A result goes
 * to fetchTrackInfo with the bound item. An error only records its HTML in outer.lastBadHtml, and
 * any other code leaves the earlier value in place.
 */
package com.galrotia.lagupramukalengkap;

/**
 * Passes a track result for item to the activity. On error, it keeps the HTML only for codes -3
 * and -1.
 */
final class Audio219508StreamInfoListener implements MetadataFetchTask.ResultListener
{

    final AudioItem item;
    final Audio219508    outer;

    Audio219508StreamInfoListener(final Audio219508 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult inResult)
    {
        outer.fetchTrackInfo(item, inResult);
    }

    @Override
    public final void onError(final String inHtml, final int inErrorKey)
    {
        if(inErrorKey == -3 || inErrorKey == -1)
            outer.lastBadHtml = inHtml;
    }
}
