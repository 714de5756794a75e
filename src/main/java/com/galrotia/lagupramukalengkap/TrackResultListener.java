/*
 * A MetadataFetchTask listener that passes a result, with its AudioItem, to the activity's
 * showTrackInfo.
 */
package com.galrotia.lagupramukalengkap;

final class TrackResultListener implements MetadataFetchTask.ResultListener
{
  final Audio219498 activity;
  final AudioItem item;
  
  TrackResultListener(final Audio219498 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(final String lastBadHtml, final int n) {
    // Only codes -3 and -1 store the HTML on the activity; every other code is ignored.
    switch (n) {
      default:
        return;
      case -3:
      case -1:
        this.activity.lastBadHtml = lastBadHtml;
        return;
    }
  }
  
  @Override
  public final void onResult(final TrackResult trackResult) {
    this.activity.showTrackInfo(this.item, trackResult);
  }
}
