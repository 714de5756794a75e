/*
 * Receives loaded track info for one captured item and copies it into the Audio219529 owner's
 * fields, blanking artist, album and year when the info is null. The lookup is ended before any
 * field is written, and the shoutcast text is always cleared. Nulls are then made empty, the
 * scroll is reset and dialog 2 opens.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219529TrackInfoListener implements TrackInfoCallback {
	final Audio219529 owner;
	final AudioItem item;
	Audio219529TrackInfoListener(Audio219529 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}
	/**
	 * Dialog 3 is replaced by dialog 2 once the fields are filled.
	 */
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.endTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		if(info!=null){
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;		
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoTextdata();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
