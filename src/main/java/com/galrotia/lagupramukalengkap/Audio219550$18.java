package com.galrotia.lagupramukalengkap;

final class Audio219550$18
  implements Runnable
{
  final Audio219550 owner;
  final AudioItem item;

  Audio219550$18(Audio219550 paramAudio2195501, AudioItem paramAudioItem)
  {
    this.owner = paramAudio2195501; this.item = paramAudioItem;
  }

  /**
   * Shows dialog 2 with only the item's title and description, all fetched fields empty.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio219550.access$5300(this.owner);
    // Here access$5500 runs before the fields are filled, unlike the callback version.
    Audio219550.access$5500(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio219550.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
