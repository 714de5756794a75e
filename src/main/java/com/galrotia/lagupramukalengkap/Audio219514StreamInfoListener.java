/*
 * Connects a metadata fetch for one AudioItem to the activity. Success hands the result and the
 * item to showTrackInfo, and failure may keep the returned text in lastBadHtml.
 */
package com.galrotia.lagupramukalengkap;

/**
 * Receives the metadata fetch result for one AudioItem and passes it on with that item.
 */
final class Audio219514StreamInfoListener implements MetadataFetchTask.ResultListener {
   /**
    * The activity that receives both the result and any stored error text.
    */
   final Audio219514 outer;
   
   final AudioItem item;
   
   Audio219514StreamInfoListener(Audio219514 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }
   
   @Override
   public final void onResult(TrackResult result) {
      this.outer.showTrackInfo(this.item, result);
   }
   
   @Override
   public final void onError(String html, int errorCode) {
      // Only error codes -3 and -1 keep the returned html in lastBadHtml. Other codes are ignored.
      if (errorCode == -3 || errorCode == -1) {
         this.outer.lastBadHtml = html;
      }
   }
}
