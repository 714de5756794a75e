/*
 * Runnable that ends a track info lookup that produced nothing, taking down the owner's loading
 * dialog and telling the user the info could not be obtained.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219522TrackInfoErrorRunnable implements Runnable {

    final Audio219522 owner;

    Audio219522TrackInfoErrorRunnable(Audio219522 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the long toast, as on the paths that show dialog 2.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
