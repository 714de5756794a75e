/*
 * Dismisses the progress dialog and shows the unable_to_get_track_info string as a long toast,
 * changing no other activity state.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio219542 activity;

    TrackInfoErrorRunnable(final Audio219542 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is the progress dialog.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
