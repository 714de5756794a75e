/*
 * Runnable that closes dialog 3 on the owning Audio219519 and shows a long toast saying that track
 * info could not be fetched.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219519TrackInfoErrorRunnable implements Runnable {
    
    final Audio219519 outer;
    
    Audio219519TrackInfoErrorRunnable(final Audio219519 outer) {

        super();
        this.outer = outer;
    }

    /**
     * Toast.makeText needs a thread with a Looper, so this Runnable must run on the main thread.
     */
    @Override
    public final void run() {
        
        // Dialog 3 is removed first, so it is not left open while the toast shows.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
