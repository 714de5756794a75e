/*
 * When run, removes dialog 3 from Audio219429 and shows a long toast with the
 * unable_to_get_track_info string instead of track details.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio219429 parent;

    TrackInfoErrorRunnable(Audio219429 activity) {
        parent = activity;
    }

    @Override
    public void run() {
        parent.removeDialog(3);

        Toast.makeText(parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
