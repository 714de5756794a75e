/*
 * Failure path for a track-info lookup that, unlike the other runnables and listeners, leaves
 * every track-info field and showingTrackInfo unchanged and opens no dialog.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219438TrackInfoErrorRunnable implements Runnable {
	final Audio219438 audio;
	
	Audio219438TrackInfoErrorRunnable(Audio219438 activity) { audio = activity; }
	
	@Override
	public final void run() {
		// This dismisses dialog 3 and reports in a long toast that track info could not be
		// fetched.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
