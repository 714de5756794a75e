package com.galrotia.lagupramukalengkap;

final class Audio219550TrackInfoListener
  implements TrackInfoCallback
{
  final Audio219550 owner;
  final AudioItem item;

  Audio219550TrackInfoListener(Audio219550 paramAudio2195501, AudioItem paramAudioItem)
  {
    this.owner = paramAudio2195501; this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.setTrackInfoTexts();
    // Title and description always come from the item, not the fetched info.
    this.owner.trackInfoTitle = this.item.title;
    // Without info, artist, album and year are cleared to empty strings so values from an earlier
    // item do not show.
    if (paramTrackInfo != null)
    {
      this.owner.trackInfoArtist = paramTrackInfo.artist;
      this.owner.trackInfoAlbum = paramTrackInfo.album;
      this.owner.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }

    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoTextdata();
    this.owner.showingTrackInfo = true;
    this.owner.prepareTrackInfoDialog();
    // showingTrackInfo is set before dialog 2 is shown.
    this.owner.showDialog(2);
  }
}
