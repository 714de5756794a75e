/*
 * A runnable to be posted that closes dialog 3 of the owning Audio219494 and then shows a long
 * toast saying the track info could not be fetched.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219494TrackInfoErrorRunnable
    implements Runnable
{

    final Audio219494 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio219494TrackInfoErrorRunnable(final Audio219494 outer)
    {
        this.outer = outer;
    }
}
