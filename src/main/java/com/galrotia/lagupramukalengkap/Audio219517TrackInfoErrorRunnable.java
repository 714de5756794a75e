package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219517TrackInfoErrorRunnable 
		implements Runnable {
	final Audio219517 this$0;

	Audio219517TrackInfoErrorRunnable(Audio219517 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0,
				R.string.unable_to_get_track_info, 1).show();
	}
}
