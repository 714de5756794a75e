/*
 * Failure step for Audio219552's track info lookup: run removes dialog 3 and then shows
 * unable_to_get_track_info as a long toast.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219552TrackInfoErrorRunnable implements Runnable {
    final Audio219552 audio;

    Audio219552TrackInfoErrorRunnable(Audio219552 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
