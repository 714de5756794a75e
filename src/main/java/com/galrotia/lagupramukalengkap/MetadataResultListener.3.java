/*
 * Forwards a metadata fetch result for one AudioItem to audio.handleTrackResult; errors are
 * ignored except codes -1 and -3, whose html is kept in audio.lastBadHtml.
 */
package com.galrotia.lagupramukalengkap;

final class MetadataResultListener
implements MetadataFetchTask.ResultListener {
    final AudioItem item;
    final Audio219531 audio;

    MetadataResultListener(Audio219531 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        audio.handleTrackResult(item, trackResult);
    }

    @Override
    public final void onError(String html, int code) {
        // default returns first; only -1 and -3 fall out of the switch to the assignment.
        switch (code) {
            default: {
                return;
            }
            case -1: 
            case -3:
        }
        audio.lastBadHtml = html;
    }
}
