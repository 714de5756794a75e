package com.galrotia.lagupramukalengkap;

final class Audio219439$16
implements Downloader.ResultListener
{
    final Audio219439 activity;
    final AudioItem item;

    Audio219439$16(Audio219439 audio219439, AudioItem audioitem)
    {
        activity = audio219439;
        item = audioitem;
    }

    @Override
    public final void gotResult(TrackResult trackresult)
    {
        Audio219439.showTrackInfo(activity, item, trackresult);
    }

    @Override
    public final void gotError(String s, int i)
    {
        // Only error codes -3 and -1 keep the text; all other errors are ignored.
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
