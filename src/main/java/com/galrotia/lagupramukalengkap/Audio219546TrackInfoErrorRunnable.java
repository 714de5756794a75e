/*
 * Failure step for Audio219546's track info lookup: it removes dialog 3, then shows
 * unable_to_get_track_info in a long toast.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219546TrackInfoErrorRunnable implements Runnable {
    final Audio219546 owner;

    Audio219546TrackInfoErrorRunnable(final Audio219546 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
