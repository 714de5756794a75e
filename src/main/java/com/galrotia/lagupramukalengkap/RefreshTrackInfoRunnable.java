package com.galrotia.lagupramukalengkap;

final class RefreshTrackInfoRunnable implements Runnable
{
    final Audio219503 owner;
    final AudioItem item;

    RefreshTrackInfoRunnable( Audio219503 _owner, AudioItem _item )
    {
        owner = _owner;
        item = _item;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog( 3 );
        owner.endTrackInfoLookup();
        owner.resetTrackInfoScroll();
        // Only the item's title and description are known. The other fields are blanked so no earlier
        // track's values remain.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.fillEmptyTrackInfoTexts();
        owner.showingTrackInfo = true;
        owner.showDialog( 2 );
    }
    
}
