/*
 * Closes dialog 3 on the activity and shows a long toast saying that track info could not be
 * obtained.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio219516 activity;

    UnableToGetTrackInfoRunnable(Audio219516 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
