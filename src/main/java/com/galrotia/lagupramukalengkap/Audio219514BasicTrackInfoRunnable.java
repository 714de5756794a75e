package com.galrotia.lagupramukalengkap;

/**
 * Shows the track info dialog with only the item's own title and description. Every other
 * trackInfo field is cleared.
 */
final class Audio219514BasicTrackInfoRunnable implements Runnable {
   final Audio219514 this$0;
   
   final AudioItem val$item;
   
   Audio219514BasicTrackInfoRunnable(Audio219514 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }
   
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.setTrackInfoTexts();
      this.this$0.prepareTrackInfoDialog();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.updateTrackInfoTextdata();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
