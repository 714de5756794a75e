/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be retrieved.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219517TrackInfoErrorRunnable 
		implements Runnable {
	final Audio219517 outer;

	Audio219517TrackInfoErrorRunnable(Audio219517 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
