/*
 * Runnable for a failed track info lookup on an Audio219505 screen: it removes dialog 3 and shows
 * the unable_to_get_track_info toast.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219505TrackInfoErrorRunnable implements Runnable {
	final Audio219505 outer;

	Audio219505TrackInfoErrorRunnable(Audio219505 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show();
	}
}
