/*
 * Turns a TrackInfo lookup result for one AudioItem into the activity's info dialog. It closes
 * dialog 3, ends the lookup and fills the track fields from the item and the result. It then
 * refreshes the text, sets showingTrackInfo and opens dialog 2, and shoutcast is always blank
 * here.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219556TrackInfoListener implements TrackInfoCallback {
  final Audio219556 activity;
  final AudioItem item;

  Audio219556TrackInfoListener(Audio219556 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    activity.removeDialog(3);
    activity.endTrackInfoLookup();
    activity.trackInfoTitle = item.title;
    // A null result still opens the dialog. Artist, album and year are blanked so no values from
    // an earlier track remain.
    if (trackinfo != null)
    {
      activity.trackInfoArtist = trackinfo.artist;
      activity.trackInfoAlbum = trackinfo.album;
      activity.trackInfoYear = trackinfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Texts left null become "" before showDialog(2) is called with the new fields.
    activity.updateTrackInfoTextdata();
    activity.showingTrackInfo = true;
    // Unlike the basic runnable, the dialog is prepared after the fields are set.
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
