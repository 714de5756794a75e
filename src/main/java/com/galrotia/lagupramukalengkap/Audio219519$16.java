package com.galrotia.lagupramukalengkap;

final class Audio219519$16 implements MetadataFetchTask.ResultListener {
    
    final Audio219519 outer;
    final AudioItem item;
    
    Audio219519$16(final Audio219519 outer, final AudioItem item) {

        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult trackResult) {
        
        Audio219519.access$3300(outer, item, trackResult);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        
        // Only codes -3 and -1 replace the outer status message. Any other code is ignored.
        if (code == -3 || code == -1) {
            
            outer.statusMessage = message;
        }
    }
}
