/*
 * Reports a failed lookup on outer: it closes dialog 3 first and then shows the
 * unable_to_get_track_info text as a long toast.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast.
 */
final class Audio219508TrackInfoErrorRunnable implements Runnable
{

    final Audio219508 outer;

    Audio219508TrackInfoErrorRunnable(final Audio219508 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
