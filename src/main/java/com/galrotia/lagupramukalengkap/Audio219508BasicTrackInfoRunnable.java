package com.galrotia.lagupramukalengkap;

/**
 * Shows dialog 2 for item with only its title and description. Every other field is cleared, as in
 * the null-TrackInfo case.
 */
final class Audio219508BasicTrackInfoRunnable implements Runnable
{

    final AudioItem item;
    final Audio219508    this$0;

    Audio219508BasicTrackInfoRunnable(final Audio219508 this$0, final AudioItem item)
    {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.endTrackInfoLookup();
        this$0.resetTrackInfoScroll();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.fillEmptyTrackInfoTexts();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
