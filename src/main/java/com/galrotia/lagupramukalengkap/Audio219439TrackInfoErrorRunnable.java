/*
 * Runnable for a failed track-info lookup that removes dialog 3 and shows a long toast, leaving
 * all track-info fields and dialog 2 untouched.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219439TrackInfoErrorRunnable implements Runnable {

    final Audio219439 activity;

    Audio219439TrackInfoErrorRunnable(Audio219439 audio219439)
    {
        activity = audio219439;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
