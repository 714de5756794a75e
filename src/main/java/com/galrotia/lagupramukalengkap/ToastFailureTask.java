/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class ToastFailureTask implements Runnable {

	public ToastFailureTask( Audio219526 owner ) {
		this.owner = owner;
	}

	@Override
	public void run() {
        owner.removeDialog(3);
		Toast.makeText(owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

	final Audio219526 owner;
}
