/*
 * Failure step for Audio219555's track info lookup: it removes dialog 3 and shows
 * unable_to_get_track_info as a long toast.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219555TrackInfoErrorRunnable implements Runnable 
	{
		final Audio219555 outer;

		@Override
		public final void run() {
			// Closes dialog 3 before the failure toast.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
		
		Audio219555TrackInfoErrorRunnable(Audio219555 audio) {
			this.outer = audio;
		}
	}
