/*
 * Forwards a metadata fetch result for one audio item to the activity's track info display; on
 * error it may only store the returned content in lastBadHtml.
 */
package com.galrotia.lagupramukalengkap;

final class ShowTrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio219516 activity;
    final AudioItem item;

    ShowTrackInfoResultListener(Audio219516 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String badContent, int responseCode) {
        // Only codes -1 and -3 record the content; any other code is ignored.
        switch (responseCode) {
            case -3:
            case -1:
                activity.lastBadHtml = badContent;
                break;
        }
    }
}
