/*
 * Failure step for Audio219548's lookup: it removes dialog 3, then shows unable_to_get_track_info
 * as a toast whose duration 0x1 equals Toast.LENGTH_LONG.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

	final class Audio219548TrackInfoErrorRunnable implements Runnable
	{

		final Audio219548 outer;

		@Override
		public final void run()
		{
			outer.removeDialog(3);
			// Dialog 3 is closed first.
			Toast.makeText(outer, R.string.unable_to_get_track_info,
					0x1).show();
		}

		Audio219548TrackInfoErrorRunnable(Audio219548 activity)
		{
			// Deklarasi awal
			outer = activity;
		}
	}
