/*
 * Fills the activity's track info fields from one AudioItem with no fetched metadata, then opens
 * the track info dialog. It removes dialog 3 and ends the lookup first. Title and description come
 * from the item, and artist, album, year and the Shoutcast text are blanked.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219513BasicTrackInfoRunnable
  implements Runnable
{
  /**
   * The activity whose dialogs, lookup state and trackInfo fields this runnable writes.
   */
  final Audio219513 outer;
  /**
   * Supplies the title and description. Nothing else is read from it.
   */
  final AudioItem item;

  Audio219513BasicTrackInfoRunnable( Audio219513 audio, AudioItem item )
  {
    this.outer = audio;
    this.item = item;
  }

  /**
   * Fallback that fills only title and description and blanks the rest. Unlike the details
   * listener, prepareTrackInfoDialog runs here before the fields are set.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog( 3 );
    this.outer.endTrackInfoLookup();
    this.outer.prepareTrackInfoDialog();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoTextdata();
    // The flag is set before showDialog(2), so it is already true when the dialog is shown.
    this.outer.showingTrackInfo = true;
    this.outer.showDialog( 2 );
  }
}
