package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219440TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Audio219440 _219440_this;

    Audio219440TrackInfoErrorRunnable(Audio219440 audio219440_this) {
        this._219440_this = audio219440_this;
    }

    @Override
    public final void run() {
        this._219440_this.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this._219440_this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
