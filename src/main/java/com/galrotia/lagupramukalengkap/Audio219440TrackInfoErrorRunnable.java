/*
 * Failure path for a track-info lookup: removes dialog 3 and shows a long error toast with the
 * activity as Context, without touching any track-info field.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219440TrackInfoErrorRunnable implements Runnable {
    final Audio219440 outer;

    Audio219440TrackInfoErrorRunnable(Audio219440 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
