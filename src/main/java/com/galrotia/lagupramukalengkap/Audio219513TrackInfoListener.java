/*
 * Shows fetched TrackInfo for one AudioItem on the activity. It closes dialog 3, ends the lookup,
 * fills the trackInfo fields from the item and the details, and opens dialog 2.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219513TrackInfoListener
  implements TrackInfoCallback
{
  final Audio219513 outer;
  /**
   * Supplies the title and description, whatever the details hold.
   */
  final AudioItem item;

  Audio219513TrackInfoListener( Audio219513 audio, AudioItem item )
  {
    this.outer = audio;
    this.item = item;
  }

  /**
   * Removes dialog 3, fills the info fields, then shows dialog 2. Null details leave artist, album
   * and year as empty strings rather than null. The Shoutcast text is always cleared, and
   * showingTrackInfo is set before the dialog is shown.
   */
  @Override
  public final void onTrackInfo( TrackInfo details )
  {
    outer.removeDialog( 3 );
    outer.endTrackInfoLookup();
    outer.trackInfoTitle = item.title;
    if( details != null )
    {
      outer.trackInfoArtist = details.artist;
      outer.trackInfoAlbum = details.album;
      outer.trackInfoYear = details.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoTextdata();
    outer.showingTrackInfo = true;
    // Here prepareTrackInfoDialog runs after the fields are filled and just before showDialog,
    // whereas the basic runnable calls it before writing them.
    outer.prepareTrackInfoDialog();
    outer.showDialog( 2 );
  }
}
