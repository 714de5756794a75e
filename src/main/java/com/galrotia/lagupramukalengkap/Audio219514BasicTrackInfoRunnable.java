/*
 * Used when no metadata can be shown for a track. It closes dialog 3, ends the lookup on the
 * activity and opens dialog 2 filled only from the item. Its state is just the activity and the
 * item it was built with.
 */
package com.galrotia.lagupramukalengkap;

/**
 * Shows the track info dialog with only the item's own title and description. Every other
 * trackInfo field is cleared.
 */
final class Audio219514BasicTrackInfoRunnable implements Runnable {
   final Audio219514 outer;
   
   final AudioItem item;
   
   Audio219514BasicTrackInfoRunnable(Audio219514 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }
   
   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.endTrackInfoLookup();
      // Called before the fields are written, whereas the details listener calls it after them,
      // right before showDialog.
      this.outer.prepareTrackInfoDialog();
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.updateTrackInfoTextdata();
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
