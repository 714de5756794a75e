/*
 * Result listener for a MetadataFetchTask bound to one AudioItem: success forwards the item and
 * TrackResult to the activity's showTrackInfo, while failure can only record the html in
 * lastBadHtml; this class itself calls no dialog methods.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219439StreamInfoListener
implements MetadataFetchTask.ResultListener
{
    final Audio219439 activity;
    final AudioItem item;

    Audio219439StreamInfoListener(Audio219439 audio219439, AudioItem audioitem)
    {
        activity = audio219439;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        activity.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only error codes -3 and -1 keep the text; all other errors are ignored.
        if(code == -3 || code == -1)
            activity.lastBadHtml = html;
    }
}
