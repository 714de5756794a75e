package com.galrotia.lagupramukalengkap;

final class Audio219536$18 implements Runnable {

	final Audio219536 activity;
	final AudioItem val$audioItem;

	Audio219536$18(Audio219536 audio219536, AudioItem audioitem) {
		activity = audio219536;
		val$audioItem = audioitem;
	}

	/**
	 * Gives the same result as a null trackInfo in Audio219536$17, except that access$5500 runs
	 * before the fields are filled.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio219536.access$5300(activity);
		Audio219536.access$5500(activity);
		activity.infoTitle = val$audioItem.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoPath = val$audioItem.path;
		Audio219536.access$5100(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
