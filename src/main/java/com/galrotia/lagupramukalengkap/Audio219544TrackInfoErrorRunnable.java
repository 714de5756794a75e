/*
 * Failure step for an Audio219544 track info lookup: run closes dialog 3, then shows the
 * unable_to_get_track_info string as a long toast, with the activity as the toast context.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219544TrackInfoErrorRunnable implements Runnable {

	Audio219544TrackInfoErrorRunnable(Audio219544 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

	final Audio219544 activity;
}
