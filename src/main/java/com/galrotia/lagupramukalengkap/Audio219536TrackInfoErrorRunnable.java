/*
 * Runnable for a failed track info lookup on Audio219536: it removes dialog 3 and then shows a
 * long toast with the unable_to_get_track_info string.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219536TrackInfoErrorRunnable implements Runnable {

	final Audio219536 activity;

	Audio219536TrackInfoErrorRunnable(Audio219536 audio219536) {
		activity = audio219536;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// No dialog is shown here, only a long toast.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
