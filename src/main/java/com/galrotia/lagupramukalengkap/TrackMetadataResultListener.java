/*
 * Passes MetadataFetchTask results to Audio219543: a result goes with the item to
 * showTrackInfoDialog, while an error only stores its text in some cases.
 */
package com.galrotia.lagupramukalengkap;

final class TrackMetadataResultListener implements MetadataFetchTask.ResultListener
{
	final Audio219543 activity;

	final AudioItem item;

	TrackMetadataResultListener(Audio219543 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult trackresult)
	{
		activity.showTrackInfoDialog(item, trackresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// only error codes -3 and -1 keep the returned text
		switch (i)
		{
			case -3:
				activity.lastBadHtml = s;
				break;

			case -1:
				activity.lastBadHtml = s;
				break;
				
			// Other codes are dropped, and onError never shows a dialog or toast itself.
			default:
				break;
		}
	}
}
