/*
 * Closes dialog 3 on the owning Audio219521 and shows a long toast saying that track info is
 * unavailable.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219521TrackInfoErrorRunnable implements Runnable {
	final Audio219521 outer;

	Audio219521TrackInfoErrorRunnable(Audio219521 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before the toast.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
