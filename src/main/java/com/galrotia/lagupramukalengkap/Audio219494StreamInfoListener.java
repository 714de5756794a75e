/*
 * Hands the outcome of a metadata fetch for one audio item back to the owning Audio219494. A
 * result goes to showTrackInfo together with the item captured here, and only two error codes
 * store the requested URL in lastBadHtml.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219494StreamInfoListener implements MetadataFetchTask.ResultListener
{

    final Audio219494 outer;
    final AudioItem item;

    /**
     * Any other status code leaves outer.lastBadHtml unchanged. Results still reach onResult with
     * the item captured at construction.
     */
    @Override
    public final void onError(final String originalUrl, final int statusCode)
    {
        // Only status codes -3 and -1 record the URL.
        if (statusCode != -3 && statusCode != -1)
        {
            return;
        }
        // Only the URL is kept. The status code is dropped, and this path neither shows anything
        // nor calls showTrackInfo.
        outer.lastBadHtml = originalUrl;
    }

    @Override
    public final void onResult(final TrackResult result)
    {
        outer.showTrackInfo(item, result);
    }

    Audio219494StreamInfoListener(final Audio219494 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
