package com.galrotia.lagupramukalengkap;

final class Audio219536$17 implements TrackInfoCallback {

	final Audio219536 activity;
	final AudioItem val$audioItem;

	Audio219536$17(Audio219536 audio219536, AudioItem audioitem) {
		activity = audio219536;
		val$audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio219536.access$5300(activity);
		activity.infoTitle = val$audioItem.title;
		// A null trackInfo still opens dialog 2, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoPath = val$audioItem.path;
		Audio219536.access$5100(activity);
		// All info fields and trackInfoReady are set before showDialog(2) is called.
		activity.trackInfoReady = true;
		Audio219536.access$5500(activity);
		activity.showDialog(2);
	}

}
