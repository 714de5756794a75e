/*
 * Adapts the MetadataFetchTask result listener to activity. A result is handed to showTrackInfo
 * together with the item bound at construction. An error only records its message as lastBadHtml,
 * and only for codes -3 and -1.
 */
package com.galrotia.lagupramukalengkap;

/**
 * Bound to one activity and one item, and passes that item along with each result.
 */
final class Audio219512StreamInfoListener
implements MetadataFetchTask.ResultListener {
    final Audio219512 activity;
    final AudioItem item;

    /**
     * The item given here is the one that every later result from this listener is reported for.
     */
    Audio219512StreamInfoListener(Audio219512 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        this.activity.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only these two codes keep their message
        switch (code) {
            case -3:
            case -1: {
                // A later message replaces an earlier one. Other codes leave lastBadHtml
                // unchanged.
                this.activity.lastBadHtml = message;
                return;
            }
        }
    }
}
