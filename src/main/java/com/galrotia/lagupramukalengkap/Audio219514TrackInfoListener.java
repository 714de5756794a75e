package com.galrotia.lagupramukalengkap;

/**
 * Fills every trackInfo field for the item before showDialog(2), so nothing carries over from a
 * previously shown item.
 */
final class Audio219514TrackInfoListener implements TrackInfoCallback {
   final Audio219514 this$0;
   
   final AudioItem val$item;
   
   Audio219514TrackInfoListener(Audio219514 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      this.this$0.setTrackInfoTexts();
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null info still shows the dialog, with artist, album and year blank.
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }
      // Always blank here, whatever info holds.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.updateTrackInfoTextdata();
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
   }
}
