/*
 * Receives the outcome of a MetadataFetchTask for one AudioItem of an Audio219436 activity. A
 * result goes to the activity's showTrackInfo with the item fixed at construction. An error with
 * code -1 or -3 records the failing URL in the activity's lastBadHtml.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219436StreamInfoListener
    implements MetadataFetchTask.ResultListener
{

    final Audio219436 activity;
    final AudioItem item;

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes -1 and -3 record the URL. All other codes are ignored.
        switch (errorCode)
        {
        case -1: 
        case -3: 
            activity.lastBadHtml = url;
            break;
        }
    }

    @Override
    public final void onResult(TrackResult result)
    {
        activity.showTrackInfo(item, result);
    }

    Audio219436StreamInfoListener(Audio219436 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }
}
