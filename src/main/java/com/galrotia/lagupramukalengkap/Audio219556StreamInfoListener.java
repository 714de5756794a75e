/*
 * Forwards a metadata fetch result to the activity's handleTrackResult, paired with the AudioItem
 * given at construction so the result is handled for that item.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219556StreamInfoListener implements MetadataFetchTask.ResultListener {
  final Audio219556 activity;
  final AudioItem item;

  Audio219556StreamInfoListener(Audio219556 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult trackResult) {
    activity.handleTrackResult(item, trackResult);
  }

  @Override
  public final void onError(String html, int errorCode) {
    // Only codes -3 and -1 keep the page in lastBadHtml. Other failures are ignored.
    if (errorCode == -3 || errorCode == -1) {
      activity.lastBadHtml = html;
    }
  }
}
