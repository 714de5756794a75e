/*
 * Runnable for a failed track info lookup on Audio219540: it removes dialog 3 and then shows a
 * long toast with unable_to_get_track_info. It changes none of the track info fields or
 * showingTrackInfo, so those keep their earlier values.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

/**
 * The Class Audio219540TrackInfoErrorRunnable.
 */
final class Audio219540TrackInfoErrorRunnable implements Runnable
{

    /**
     * Instantiates a new Audio219540TrackInfoErrorRunnable.
     * @param audio219540 the audio219540
     */
    Audio219540TrackInfoErrorRunnable(Audio219540 audio219540)
    {
        outer = audio219540;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first, so it does not stay
        // open behind the message.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    /** The outer activity. */
    final Audio219540 outer;
}
