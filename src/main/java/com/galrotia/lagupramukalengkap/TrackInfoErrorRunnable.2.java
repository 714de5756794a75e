/*
 * A Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
  final Audio219498 activity;
  
  TrackInfoErrorRunnable(final Audio219498 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
