/*
 * Runnable that holds only the activity, which also serves as the toast's context. Its run removes
 * a dialog and shows a toast, so it belongs on the UI thread.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that the track info could not be fetched.
 */
final class Audio219524TrackInfoErrorRunnable implements Runnable {
	final Audio219524 audio;
	Audio219524TrackInfoErrorRunnable(Audio219524 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		// Dialog 3 is closed before the error toast appears.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
