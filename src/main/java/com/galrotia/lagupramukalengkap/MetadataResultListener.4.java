/*
 * Forwards each track result, with the stored item, to the activity's static handleTrackResult. An
 * error saves its message on the activity only for codes -3 and -1.
 */
package com.galrotia.lagupramukalengkap;

/**
 * Passes results of a MetadataFetchTask on to the activity
 * and keeps the message of certain errors.
 */
final class MetadataResultListener implements MetadataFetchTask.ResultListener {

    final Audio219542 activity;
    final AudioItem item;

    MetadataResultListener(final Audio219542 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult trackResult) {
        Audio219542.handleTrackResult(activity, item, trackResult);
    }

    @Override
    public final void onError(final String errorMessage, final int errorCode) {
        // Any other code leaves errorMessage untouched, so an earlier message survives.
        switch (errorCode) {
            case -3:
            case -1:
                activity.errorMessage = errorMessage;
                break;
            default:
                break;
        }
    }
}
