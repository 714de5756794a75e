/*
 * Passes a metadata fetch outcome back to its Audio219503 owner: a result is shown as track info
 * for the stored item, and error codes -1 and -3 record the failing URL in owner.lastFailedUrl.
 */
package com.galrotia.lagupramukalengkap;

final class MetadataResultListener implements MetadataFetchTask.ResultListener
{
    final Audio219503 owner;
    final AudioItem item;

    MetadataResultListener( Audio219503 _owner, AudioItem _item )
    {
        owner = _owner;
        item = _item;
    }
    
    @Override
    public final void onError( String url, int i )
    {
        switch ( i )
        {
        // Every other error code is ignored.
        default:
            break;
            
        case -3:
        case -1:
            owner.lastFailedUrl = url;
            break;
        }
    }
    
    @Override
    public final void onResult( TrackResult result )
    {
        owner.showTrackInfo( item, result );
    }
}
