package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast; duration 1 is Toast.LENGTH_LONG.
 */
final class Audio219508TrackInfoErrorRunnable implements Runnable
{

    final Audio219508 this$0;

    Audio219508TrackInfoErrorRunnable(final Audio219508 this$0)
    {
        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
