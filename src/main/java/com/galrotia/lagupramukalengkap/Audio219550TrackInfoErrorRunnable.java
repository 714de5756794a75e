/*
 * Failure step for Audio219550's track info lookup: run removes dialog 3 and shows
 * unable_to_get_track_info as a long toast.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219550TrackInfoErrorRunnable
  implements Runnable
{
  final Audio219550 owner;

  Audio219550TrackInfoErrorRunnable(Audio219550 activity)
  {
    this.owner = activity;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
