/*
 * Writes fetched TrackInfo for one AudioItem into the activity and shows it. The sequence is:
 * remove dialog 3, end the lookup, set every trackInfo field, call updateTrackInfoTextdata, set
 * showingTrackInfo, prepare the dialog and show dialog 2.
 */
package com.galrotia.lagupramukalengkap;

/**
 * Fills every trackInfo field for the item before showDialog(2), so nothing carries over from a
 * previously shown item.
 */
final class Audio219514TrackInfoListener implements TrackInfoCallback {
   final Audio219514 outer;
   
   /**
    * Title and description always come from this item, never from the fetched info.
    */
   final AudioItem item;
   
   Audio219514TrackInfoListener(Audio219514 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      this.outer.endTrackInfoLookup();
      this.outer.trackInfoTitle = this.item.title;
      // A null info still shows the dialog, with artist, album and year blank.
      if(info != null) {
         this.outer.trackInfoArtist = info.artist;
         this.outer.trackInfoAlbum = info.album;
         this.outer.trackInfoYear = info.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }
      // Always blank here, whatever info holds.
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.updateTrackInfoTextdata();
      this.outer.showingTrackInfo = true;
      // Prepared after the fields are written, unlike the basic runnable, which prepares first.
      this.outer.prepareTrackInfoDialog();
      this.outer.showDialog(2);
   }
}
