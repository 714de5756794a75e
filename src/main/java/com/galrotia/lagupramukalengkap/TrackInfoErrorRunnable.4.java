/*
 * Removes dialog 3 from Audio219506 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio219506 outer;

    TrackInfoErrorRunnable(Audio219506 audio219506) {
        outer = audio219506;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
