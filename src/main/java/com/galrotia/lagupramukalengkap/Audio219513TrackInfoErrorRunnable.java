/*
 * Reports a failed track info lookup: it removes dialog 3, then shows a long toast with the
 * unable_to_get_track_info string, using the activity as context.
 */
package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219513TrackInfoErrorRunnable
  implements Runnable
{
  final Audio219513 outer;

  Audio219513TrackInfoErrorRunnable( Audio219513 audio )
  {
    this.outer = audio;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog( 3 );
    Toast.makeText( this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
  }
}
