/*
 * Receives a track info lookup result and fills the owner's track info fields from the item and,
 * when present, from trackInfo. It removes dialog 3 and ends the lookup first, then updates the
 * text data and opens dialog 2.
 */
package com.galrotia.lagupramukalengkap;

final class TrackInfoLoadCallback implements TrackInfoCallback {

	public TrackInfoLoadCallback( Audio219526 owner, AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values left over from an earlier item are
        // not shown.
        if(trackInfo != null) {
        	owner.trackInfoArtist = trackInfo.artist;
       		owner.trackInfoAlbum = trackInfo.album;
       		owner.trackInfoYear = trackInfo.year;
        } else {
        	owner.trackInfoArtist = "";
       		owner.trackInfoAlbum = "";
       		owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
       	owner.trackInfoDescription = item.description;
       	owner.updateTrackInfoTextdata();
       	owner.showingTrackInfo = true;
        // Called here after the fields are filled and the text is updated, the opposite order from
        // TrackInfoFallbackTask.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
	}

	final Audio219526 owner;
	final AudioItem item;
}
