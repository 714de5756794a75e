/*
 * A Runnable that ends a failed track info lookup on an Audio219436 activity by dropping dialog 3
 * and telling the user that no track info could be fetched.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219436TrackInfoErrorRunnable
    implements Runnable
{

    final Audio219436 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Removes dialog 3 and then shows a long toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio219436TrackInfoErrorRunnable(Audio219436 audio)
    {
        activity = audio;
    }
}
