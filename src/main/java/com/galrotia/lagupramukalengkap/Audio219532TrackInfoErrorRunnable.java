/*
 * Closes dialog 3 on the Audio219532 owner and shows a long unable_to_get_track_info toast. No
 * track-info field or flag changes.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219532TrackInfoErrorRunnable implements Runnable {
    final Audio219532 outer;

    Audio219532TrackInfoErrorRunnable(Audio219532 audio219532) {
        outer = audio219532;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
