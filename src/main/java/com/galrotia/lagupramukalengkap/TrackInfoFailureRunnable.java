package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
final class TrackInfoFailureRunnable implements Runnable {
    TrackInfoFailureRunnable(Audio219434 audio219434) {
		this.activity = audio219434;
	}

    final Audio219434 activity;

    @Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
