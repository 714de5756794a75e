/*
 * Runnable that closes dialog 3 on the outer activity and then shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219432TrackInfoErrorRunnable
    implements Runnable
{
    final Audio219432 outer;

    Audio219432TrackInfoErrorRunnable(Audio219432 audio219432)
    {
        outer = audio219432;
        
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
