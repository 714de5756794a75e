/*
 * Copies a track-info result for one AudioItem into the owner's track fields, removing the owner's
 * dialog 3 first and showing dialog 2 last. Title and path always come from the item. Artist,
 * album and year come from trackinfo, or are set to empty strings when it is null, and composer is
 * always emptied.
 */
package com.galrotia.lagupramukalengkap;

final class TrackInfoResultCallback implements TrackInfoCallback
{
    final Audio219503 owner;
    final AudioItem item;

    TrackInfoResultCallback( Audio219503 _owner, AudioItem _item )
    {
        owner = _owner;
        item = _item;
    }
    
    @Override
    public final void onTrackInfo( TrackInfo trackinfo )
    {
        owner.removeDialog( 3 );
        Audio219503.access$5300( owner );
        owner.trackTitle = item.title;
        
        if ( trackinfo != null )
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackComposer = "";
        owner.trackPath = item.path;
        
        Audio219503.access$5100( owner );
        
        owner.showingTrackInfo = true;
        Audio219503.access$5500( owner );
        owner.showDialog( 2 );
    }
}
