/*
 * Receives the outcome of a MetadataFetchTask for one AudioItem for an Audio219499 screen. A
 * result goes with the item to showTrackInfo. An error with reason -3 or -1 only records the
 * response in lastBadHtml.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219499StreamInfoListener implements MetadataFetchTask.ResultListener {

    final Audio219499 screen;
    final AudioItem   item;

    Audio219499StreamInfoListener(Audio219499 audioscreen219499, AudioItem audioItem) {
        screen = audioscreen219499;
        item = audioItem;
    }

    @Override
    public final void onError(String response, int reason) {
        // Only reasons -3 and -1 keep the response text. Every other reason is ignored.
        switch(reason) {
            case -3:
            case -1:
                screen.lastBadHtml = response;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onResult(TrackResult metadata) {
        screen.showTrackInfo(item, metadata);
    }
}
