package com.galrotia.lagupramukalengkap;

final class Audio219513$17
  implements TrackDetailsListener
{
  final Audio219513 outer;
  final AudioItem item;

  Audio219513$17( Audio219513 audio, AudioItem item )
  {
    this.outer = audio;
    this.item = item;
  }

  /**
   * Removes dialog 3, fills the info fields, then shows dialog 2. Null details leave artist, album
   * and year as empty strings rather than null. The comment is always cleared, and infoReady is
   * set before the dialog is shown.
   */
  @Override
  public final void onTrackDetails( TrackDetails details )
  {
    outer.removeDialog( 3 );
    Audio219513.access$5300( outer );
    outer.infoTitle = item.title;
    if( details != null )
    {
      outer.infoArtist = details.artist;
      outer.infoAlbum = details.album;
      outer.infoYear = details.year;
    }
    else
    {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
    }
    outer.infoComment = "";
    outer.infoDescription = item.description;
    Audio219513.access$5100( outer );
    outer.infoReady = true;
    Audio219513.access$5500( outer );
    outer.showDialog( 2 );
  }
}
