package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219431TrackInfoErrorRunnable implements Runnable {

    final Audio219431 outer;

    Audio219431TrackInfoErrorRunnable(Audio219431 audio219431) {
        this.outer = audio219431;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the toast.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
