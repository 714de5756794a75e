/*
 * Runnable that reports a failed track info lookup on an Audio219499 screen: it removes dialog 3
 * and shows a long unable_to_get_track_info toast.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219499TrackInfoErrorRunnable implements Runnable {

    final Audio219499 screen;

    Audio219499TrackInfoErrorRunnable(Audio219499 audioscreen219499) {
        screen = audioscreen219499;
    }

    @Override
    public final void run() {
        screen.removeDialog(3);
        Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
