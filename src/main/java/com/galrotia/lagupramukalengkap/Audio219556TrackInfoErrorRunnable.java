/*
 * Ends a failed track-info lookup on the activity: closes dialog 3 and shows a long toast with
 * unable_to_get_track_info.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219556TrackInfoErrorRunnable implements Runnable {
  final Audio219556 activity;

  Audio219556TrackInfoErrorRunnable(Audio219556 activity) {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Only closes the pending dialog and tells the user. No info dialog is opened.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
