package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219432TrackInfoErrorRunnable
    implements Runnable
{
    final Audio219432 this$0;

    Audio219432TrackInfoErrorRunnable(Audio219432 audio219432)
    {
        this$0 = audio219432;
        
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
