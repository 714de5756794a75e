/*
 * Forwards a MetadataFetchTask outcome for one AudioItem to an Audio219505 screen. Results go to
 * showTrackInfo together with the item, and only errors -3 and -1 are recorded.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219505StreamInfoListener implements MetadataFetchTask.ResultListener {
	final Audio219505 outer;
	final AudioItem item;

	Audio219505StreamInfoListener(
		Audio219505 activity,
		AudioItem audioitem)
	{
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void onError(String line, int code)
	{
		// Only codes -3 and -1 keep the status line in lastBad7Html; other codes are ignored.
		if(code == -3 || code == -1)
			outer.lastBad7Html = line;
	}

	@Override
	public final void onResult(TrackResult result)
	{
		outer.showTrackInfo(item, result);
	}
}
