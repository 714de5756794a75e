package com.galrotia.lagupramukalengkap;

import android.widget.Toast;

final class Audio219550TrackInfoErrorRunnable
  implements Runnable
{
  final Audio219550 owner;

  Audio219550TrackInfoErrorRunnable(Audio219550 paramAudio2195501)
  {
    this.owner = paramAudio2195501;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
