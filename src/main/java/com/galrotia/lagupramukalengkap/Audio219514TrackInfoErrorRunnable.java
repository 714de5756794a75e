/*
 * Reports that track info could not be loaded. It removes dialog 3 and shows a long toast, using
 * the activity as the context.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of track info.
 */
final class Audio219514TrackInfoErrorRunnable implements Runnable {
   final Audio219514 outer;
   
   Audio219514TrackInfoErrorRunnable(Audio219514 activity) {
      this.outer = activity;
   }
   
   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
