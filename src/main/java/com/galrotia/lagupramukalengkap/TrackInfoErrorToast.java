/*
 * Closes dialog 3 on the Audio219543 activity and shows a long toast saying the track info could
 * not be obtained.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class TrackInfoErrorToast
	implements Runnable
{

	final Audio219543 activity;

	TrackInfoErrorToast(Audio219543 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
