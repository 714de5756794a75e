/*
 * Forwards MetadataFetchTask callbacks to Audio219550. A result reaches showTrackInfo together
 * with the bound item, and an error may store its url in lastBadHtml.
 */
package com.galrotia.lagupramukalengkap;

/**
 * Result listener bound to one AudioItem.
 */
final class Audio219550StreamInfoListener
  implements MetadataFetchTask.ResultListener
{
  final Audio219550 owner;
  final AudioItem item;

  Audio219550StreamInfoListener(Audio219550 activity, AudioItem item)
  {
    this.owner = activity; this.item = item;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    this.owner.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String url, int error)
  {
    // Only codes -3 and -1 keep the string in lastBadHtml; other errors are dropped.
    if ((error == -3) || (error == -1))
      this.owner.lastBadHtml = url;
  }
}
