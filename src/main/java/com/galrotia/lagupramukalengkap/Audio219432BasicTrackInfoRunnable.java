package com.galrotia.lagupramukalengkap;

final class Audio219432BasicTrackInfoRunnable implements Runnable
{
    final Audio219432 this$0;
    final AudioItem trackItem;

    Audio219432BasicTrackInfoRunnable(Audio219432 audio219432, AudioItem audioitem)
    {
        this$0 = audio219432;
        trackItem = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.stopCurrentTrackInfoFetch();
        this$0.preparePlaybackNotification();
        this$0.trackInfoTitle = trackItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = trackItem.description;
        this$0.updateTrackInfoTextdata();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
