package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219521TrackInfoErrorRunnable implements Runnable {
	final Audio219521 this$0;

	Audio219521TrackInfoErrorRunnable(Audio219521 audio219521) {
		this.this$0 = audio219521;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before the toast; duration 1 is Toast.LENGTH_LONG.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
