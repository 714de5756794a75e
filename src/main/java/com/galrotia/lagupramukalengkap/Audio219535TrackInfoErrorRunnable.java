/*
 * Runnable that removes the loading dialog (id 3) and shows a long failure toast for the track
 * info; it must run on the UI thread.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219535TrackInfoErrorRunnable
implements Runnable {
    final Audio219535 audio;

    Audio219535TrackInfoErrorRunnable(final Audio219535 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);

        // Dialog 3 is closed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
    }
}
