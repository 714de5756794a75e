/*
 * A Runnable that replaces dialog 3 with track-info dialog 2 for an AudioItem. It fills only the
 * title and description from the item and blanks the artist, album, year and shoutcast fields.
 */
package com.galrotia.lagupramukalengkap;

final class ShowTrackInfoRunnable implements Runnable
{
  final Audio219498 activity;
  final AudioItem item;
  
  ShowTrackInfoRunnable(final Audio219498 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfoState();
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Pushes the fields just set into the dialog text, then marks the track info as showing.
    this.activity.updateTrackInfoTextdata();
    this.activity.showingTrackInfo = true;
    // Unset fields are emptied before the dialog opens.
    this.activity.showDialog(2);
  }
}
