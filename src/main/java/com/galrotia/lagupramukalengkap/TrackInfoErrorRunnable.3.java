/*
 * Removes the owner's dialog with id 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio219503 owner;

    TrackInfoErrorRunnable( Audio219503 _owner )
    {
        owner = _owner;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog( 3 );
        Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
    
}
