/*
 * Handles a failed track-info lookup: closes dialog 3 and shows a long toast with
 * unable_to_get_track_info, opening no info dialog.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219559TrackInfoErrorRunnable implements Runnable {

    Audio219559TrackInfoErrorRunnable(final Audio219559 audio) {
        outer = audio;
    }

    final Audio219559 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
