/*
 * Fills the activity's track-info fields from the AudioItem alone and opens dialog 2, after
 * closing dialog 3 and ending the lookup. Unlike the TrackInfo listener, it prepares the dialog
 * before the fields are set rather than after.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219556BasicTrackInfoRunnable implements Runnable {
  final Audio219556 activity;
  final AudioItem item;

  Audio219556BasicTrackInfoRunnable(Audio219556 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.endTrackInfoLookup();
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    // Fallback that shows only the title and description. The other fields are cleared so no
    // values from a previous track remain.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoTextdata();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
