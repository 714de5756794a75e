/*
 * For Audio219527, closes dialog 3 and shows a long toast with the unable_to_get_track_info
 * string, using the activity as the toast's context.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219527TrackInfoErrorRunnable implements Runnable {
	final Audio219527 outer;

	Audio219527TrackInfoErrorRunnable(Audio219527 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
