/*
 * Runnable for a failed track info lookup on Audio219541 that shows a long
 * unable_to_get_track_info toast and leaves the track info fields and showingTrackInfo untouched.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219541TrackInfoErrorRunnable implements Runnable {
    final Audio219541 activity;
    
    Audio219541TrackInfoErrorRunnable(Audio219541 audio) {
	activity = audio;
    }
    
    @Override
    public final void run() {
	// Closes dialog 3 and reports the failure with a toast.
	activity.removeDialog(3);
	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
