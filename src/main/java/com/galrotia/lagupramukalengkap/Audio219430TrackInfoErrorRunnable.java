package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219430TrackInfoErrorRunnable implements Runnable {

    final Audio219430 audio;

    Audio219430TrackInfoErrorRunnable(Audio219430 audio) {
        this.audio = audio;
    }

    /**
     * Closes dialog 3 and shows a long toast in its place, without opening any track-info dialog.
     */
    @Override
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
