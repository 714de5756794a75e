/*
 * Shows fetched TrackInfo for one AudioItem. Dialog 3 is removed and the lookup ended, the fields
 * are filled from the item and the info, the Shoutcast text is cleared, and dialog 2 is opened.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219517TrackInfoListener 
		implements TrackInfoCallback {
	final AudioItem item;
	final Audio219517 outer;

	Audio219517TrackInfoListener(Audio219517 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	/**
	 * Null track info clears artist, album and year to empty strings so nothing from a previous
	 * item remains. Title and description always come from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.endTrackInfoLookup();
		outer.trackInfoTitle = item.title;
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoTextdata();
		outer.showingTrackInfo = true;
		// Prepared after the fields are set and right before showDialog(2).
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

}
