package com.galrotia.lagupramukalengkap;

/**
 * Bound to one activity and one item, and passes that item along with each result.
 */
final class Audio219512$16
implements MetadataFetchTask.ResultListener {
    final Audio219512 activity;
    final AudioItem item;

    Audio219512$16(Audio219512 audio219512, AudioItem audioItem) {
        this.activity = audio219512;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        Audio219512.access$3300(this.activity, this.item, trackResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only these two codes keep their message
        switch (code) {
            case -3:
            case -1: {
                // A later message replaces an earlier one. Other codes leave trackInfoMessage
                // unchanged.
                this.activity.trackInfoMessage = message;
                return;
            }
        }
    }
}
