/*
 * Listener that ties one metadata fetch to one item on Audio219538: onResult forwards the result
 * with that item to showTrackInfo, and onError may store the failing text in owner.lastBad7Html.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219538StreamInfoListener implements MetadataFetchTask.ResultListener {

    final AudioItem item;
    final Audio219538 owner;


    Audio219538StreamInfoListener(final Audio219538 activity, final AudioItem item) {
        owner = activity;
        this.item = item;
    }


    @Override
    public final void onResult(final TrackResult result) {
        owner.showTrackInfo(item, result);
    }


    @Override
    public final void onError(final String badHTML, final int status) {
        // Only statuses -1 and -3 keep badHTML on owner; every other failure status is ignored.
        switch (status) {
            default:
                break;
            case -3:
            case -1:
                // The default case comes first, but case order has no effect in a switch; -3 and
                // -1 still reach this assignment, which is the last statement, so no break is
                // needed.
                owner.lastBad7Html = badHTML;
        }
    }
}
