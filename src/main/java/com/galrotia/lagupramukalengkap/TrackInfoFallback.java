/*
 * Shows the track info dialog filled only from the AudioItem's own title and description, blanking
 * artist, album, year and shoutcast.
 */
package com.galrotia.lagupramukalengkap;

final class TrackInfoFallback implements Runnable
{
	final Audio219543 activity;

	final AudioItem item;

	TrackInfoFallback(Audio219543 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// The lookup is ended and the dialog prepared before the fields are set;
		// updateTrackInfoTextdata then applies them before showDialog(2).
		activity.endTrackInfoLookup();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoTextdata();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
