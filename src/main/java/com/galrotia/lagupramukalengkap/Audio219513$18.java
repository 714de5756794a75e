package com.galrotia.lagupramukalengkap;

final class Audio219513$18
  implements Runnable
{
  final Audio219513 outer;
  final AudioItem item;

  Audio219513$18( Audio219513 audio, AudioItem item )
  {
    this.outer = audio;
    this.item = item;
  }

  /**
   * Fallback that fills only title and description and blanks the rest. Unlike the details
   * listener, access$5500 runs here before the fields are set.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog( 3 );
    Audio219513.access$5300( this.outer );
    Audio219513.access$5500( this.outer );
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    Audio219513.access$5100( this.outer );
    this.outer.infoReady = true;
    this.outer.showDialog( 2 );
  }
}
