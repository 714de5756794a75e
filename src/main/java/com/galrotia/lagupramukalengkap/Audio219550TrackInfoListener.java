/*
 * Turns a TrackInfoCallback result for one AudioItem into Audio219550's track info dialog. It
 * removes dialog 3, ends the lookup, fills the six fields, calls updateTrackInfoTextdata and
 * prepareTrackInfoDialog, and shows dialog 2.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219550TrackInfoListener
  implements TrackInfoCallback
{
  final Audio219550 owner;
  final AudioItem item;

  Audio219550TrackInfoListener(Audio219550 activity, AudioItem item)
  {
    this.owner = activity; this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.endTrackInfoLookup();
    // Title and description always come from the item, not the fetched info.
    this.owner.trackInfoTitle = this.item.title;
    // Without info, artist, album and year are cleared to empty strings so values from an earlier
    // item do not show.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }

    // This path always empties the shoutcast field, so no stream status from an earlier lookup
    // remains.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoTextdata();
    this.owner.showingTrackInfo = true;
    this.owner.prepareTrackInfoDialog();
    // showingTrackInfo is set before dialog 2 is shown.
    this.owner.showDialog(2);
  }
}
