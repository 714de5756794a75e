/*
 * Fills the activity's track info fields from a loaded TrackInfo and shows dialog 2 after closing
 * dialog 3.
 */
package com.galrotia.lagupramukalengkap;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio219543 activity;

	final AudioItem item;

	TrackInfoLoadedCallback(Audio219543 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		activity.removeDialog(3);
		activity.endTrackInfoLookup();
		activity.trackInfoTitle = item.title;
		// A null info leaves artist, album and year blank, as TrackInfoFallback does.
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoTextdata();
		activity.showingTrackInfo = true;
		// Unlike TrackInfoFallback, the dialog is prepared here after the fields are set and
		// applied.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
