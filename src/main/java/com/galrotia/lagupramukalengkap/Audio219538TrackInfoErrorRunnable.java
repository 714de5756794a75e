/*
 * Runnable for a failed track info lookup on Audio219538: it removes dialog 3 and shows a long
 * unable_to_get_track_info toast; no dialog is opened.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219538TrackInfoErrorRunnable implements Runnable {
    final Audio219538 owner;

    Audio219538TrackInfoErrorRunnable(final Audio219538 activity) {
        owner = activity;
    }


    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
