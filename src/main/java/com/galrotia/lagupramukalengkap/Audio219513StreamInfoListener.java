/*
 * Receives the outcome of a metadata fetch for one AudioItem. A result goes to the activity's
 * showTrackInfo together with that item, and an error may keep its message in lastBadHtml.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219513StreamInfoListener
  implements MetadataFetchTask.ResultListener
{
  final Audio219513 outer;
  final AudioItem item;

  Audio219513StreamInfoListener( Audio219513 audio, AudioItem item )
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void onResult( TrackResult result )
  {
    this.outer.showTrackInfo( this.item, result );
  }

  /**
   * Only codes -1 and -3 store the message in lastBadHtml; every other code is ignored.
   */
  @Override
  public final void onError( String message, int code )
  {
    switch( code )
    {
    // Case order does not affect matching, so -3 and -1 still fall through to the assignment below
    // even though default comes first.
    default:
      return;
    case -3:
    case -1:
    }
    outer.lastBadHtml = message;
  }
}
