/*
 * Shows the track info dialog with only the item's title and description, blanking artist, album,
 * year and shoutcast. It removes dialog 3, ends the lookup, calls prepareTrackInfoDialog, fills
 * the fields, updates the text data and then opens dialog 2.
 */
package com.galrotia.lagupramukalengkap;

final class TrackInfoFallbackTask implements Runnable {

	public TrackInfoFallbackTask( Audio219526 owner, AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
		// Here the scroll reset comes before the fields are filled.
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

	final Audio219526 owner;
	final AudioItem item;
}
