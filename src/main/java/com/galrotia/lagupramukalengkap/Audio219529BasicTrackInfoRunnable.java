/*
 * Fills an Audio219529's track-info fields from the captured item alone, then swaps dialog 3 for
 * dialog 2. The steps run in a fixed order: close dialog 3, end the lookup, reset the scroll,
 * write the fields, turn nulls into empty strings through updateTrackInfoTextdata, mark the dialog
 * as showing, and open dialog 2.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219529BasicTrackInfoRunnable implements Runnable {
	final Audio219529 owner;
	final AudioItem item;
	Audio219529BasicTrackInfoRunnable(Audio219529 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}
	/**
	 * Shows dialog 2 with only the item's title and description. The other fields are cleared so
	 * no stale values remain.
	 */
	public final void run(){
		owner.removeDialog(3);
		owner.endTrackInfoLookup();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoTextdata();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
