/*
 * Receives the result of a track info lookup for one item and hands it to the Audio219541 screen.
 * It ends that screen's lookup, sets the dialog fields from the item and the result, and moves the
 * scroll offset to the top before the info dialog opens.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219541TrackInfoListener implements TrackInfoCallback {
    final Audio219541 activity;
    final AudioItem item;
    
    Audio219541TrackInfoListener(Audio219541 audio, AudioItem audioItem) {
	activity = audio;
	item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
	// Dialog 3 is removed before the fields are rebuilt and dialog 2 is shown.
	activity.removeDialog(3);
	activity.endTrackInfoLookup();
	activity.trackInfoTitle = item.title;
	// A null trackInfo still shows the dialog, with artist, album and year blank. Title and
	// description always come from the item.
	if(trackInfo != null) {
	    activity.trackInfoArtist = trackInfo.artist;
	    activity.trackInfoAlbum = trackInfo.album;
	    activity.trackInfoYear = trackInfo.year;
	} else {
	    activity.trackInfoArtist = "";
	    activity.trackInfoAlbum = "";
	    activity.trackInfoYear = "";
	}
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = item.description;
	// The fields are filled in one call, only after all six values are assigned, and before
	// showingTrackInfo is raised and the dialog is shown.
	activity.fillTrackInfoFields();
	activity.showingTrackInfo = true;
	activity.resetTrackInfoScroll();
	activity.showDialog(2);
    }
}
