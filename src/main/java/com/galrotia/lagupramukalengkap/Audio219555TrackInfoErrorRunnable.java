package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219555TrackInfoErrorRunnable implements Runnable 
	{
		final Audio219555 this$0;

		@Override
		public final void run() {
			// Closes dialog 3 before the failure toast; duration 1 is Toast.LENGTH_LONG.
			this$0.removeDialog(3);
			Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
		}
		
		Audio219555TrackInfoErrorRunnable(Audio219555 audio) {
			this.this$0 = audio;
		}
	}
