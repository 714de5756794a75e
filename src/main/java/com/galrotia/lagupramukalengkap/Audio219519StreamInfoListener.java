/*
 * Receives the outcome of a MetadataFetchTask for one AudioItem. A result is passed with that item
 * to outer.showTrackInfo, while an error can at most record its message in outer.lastBadHtml.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219519StreamInfoListener implements MetadataFetchTask.ResultListener {
    
    final Audio219519 outer;
    final AudioItem item;
    
    Audio219519StreamInfoListener(final Audio219519 outer, final AudioItem item) {

        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult trackResult) {
        
        // trackResult is forwarded without a null check.
        outer.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(final String message, final int code) {
        
        // Only codes -3 and -1 replace outer.lastBadHtml. Any other code is ignored.
        if (code == -3 || code == -1) {
            
            outer.lastBadHtml = message;
        }
    }
}
