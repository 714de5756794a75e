/*
 * Deferred step for Audio219550, built with the activity and one AudioItem, used when a lookup
 * ends without fetched data. It removes dialog 3, ends the lookup, calls prepareTrackInfoDialog,
 * writes the fields from the item, runs updateTrackInfoTextdata and shows dialog 2.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219550BasicTrackInfoRunnable
  implements Runnable
{
  final Audio219550 owner;
  final AudioItem item;

  Audio219550BasicTrackInfoRunnable(Audio219550 activity, AudioItem item)
  {
    this.owner = activity; this.item = item;
  }

  /**
   * Shows dialog 2 with only the item's title and description, all fetched fields empty.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.endTrackInfoLookup();
    // Here prepareTrackInfoDialog runs before the fields are filled, unlike the callback version.
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoTextdata();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
