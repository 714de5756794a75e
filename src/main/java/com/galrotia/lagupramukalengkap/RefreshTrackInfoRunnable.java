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
        Audio219503.access$5300( owner );
        Audio219503.access$5500( owner );
        // Only the item's title and path are known. The other fields are blanked so no earlier
        // track's values remain.
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComposer = "";
        owner.trackPath = item.path;
        Audio219503.access$5100( owner );
        owner.showingTrackInfo = true;
        owner.showDialog( 2 );
    }
    
}
