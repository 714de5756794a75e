package com.galrotia.lagupramukalengkap;

/**
 * Shows dialog 2 for item. A null TrackInfo still shows it, with artist, album and year left
 * blank. The title and description always come from item.
 */
final class Audio219508TrackInfoListener implements TrackInfoCallback
{

    final AudioItem item;
    final Audio219508    this$0;

    Audio219508TrackInfoListener(final Audio219508 this$0, final AudioItem item)
    {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo inTrackInfo)
    {
        this$0.removeDialog(3);
        this$0.endTrackInfoLookup();
        this$0.trackInfoTitle = item.title;
        if(inTrackInfo != null)
        {
            this$0.trackInfoArtist = inTrackInfo.artist;
            this$0.trackInfoAlbum = inTrackInfo.album;
            this$0.trackInfoYear = inTrackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.fillEmptyTrackInfoTexts();
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoScroll();
        this$0.showDialog(2);
    }
}
