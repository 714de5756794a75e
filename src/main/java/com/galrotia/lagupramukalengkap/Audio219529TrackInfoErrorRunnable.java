/*
 * Ends a failed track-info lookup on an Audio219529 by closing dialog 3 and showing the
 * unable_to_get_track_info toast for the long duration.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219529TrackInfoErrorRunnable implements Runnable {
	final Audio219529 owner;
	Audio219529TrackInfoErrorRunnable(Audio219529 owner){
		this.owner = owner;
	}
	/**
	 * Only dismisses dialog 3 and shows a toast. The track info fields are left as they were.
	 */
	public final void run(){
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
