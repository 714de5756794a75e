/*
 * A TrackInfoCallback that fills the activity's track-info fields from an AudioItem and an
 * optional TrackInfo, then opens dialog 2 in place of dialog 3. The title and description always
 * come from the item.
 */
package com.galrotia.lagupramukalengkap;

final class TrackInfoResultCallback implements TrackInfoCallback
{
  final Audio219498 activity;
  final AudioItem item;
  
  TrackInfoResultCallback(final Audio219498 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfoState();
    this.activity.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year blank, but the dialog still opens with the
    // item's title and description.
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoTextdata();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    // All fields are set and unset ones emptied before the dialog opens, so it shows the new track.
    this.activity.showDialog(2);
  }
}
