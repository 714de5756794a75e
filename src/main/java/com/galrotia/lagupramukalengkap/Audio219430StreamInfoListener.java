package com.galrotia.lagupramukalengkap;

/**
 * Forwards track results to the activity. Of the code results, only -3 and -1 are kept.
 */
final class Audio219430StreamInfoListener implements MetadataFetchTask.ResultListener {

    final AudioItem item;
    final Audio219430 audio;

    Audio219430StreamInfoListener(Audio219430 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onResult(TrackResult trackResult) {
        audio.showTrackInfoFor(item, trackResult);
    }

    @Override
    public void onError(String html, int code) {
        // Any other code leaves lastBadHtml unchanged.
        switch (code) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
        }
    }
}
