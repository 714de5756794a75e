package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of track info.
 */
final class Audio219514TrackInfoErrorRunnable implements Runnable {
   final Audio219514 this$0;
   
   Audio219514TrackInfoErrorRunnable(Audio219514 activity) {
      this.this$0 = activity;
   }
   
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
