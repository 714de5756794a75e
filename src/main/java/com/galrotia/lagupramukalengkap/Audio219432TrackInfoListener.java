package com.galrotia.lagupramukalengkap;

final class Audio219432TrackInfoListener implements TrackInfoCallback
{
    final Audio219432 this$0;
    final AudioItem trackItem;

    Audio219432TrackInfoListener(Audio219432 audio219432, AudioItem audioitem)
    {
        this$0 = audio219432;
        trackItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is closed and the fetch stopped before the fields are filled. Dialog 2 is shown
        // last, after every field is set.
        this$0.removeDialog(3);
        this$0.stopCurrentTrackInfoFetch();
        this$0.trackInfoTitle = trackItem.title;

        // When info is null, the fields are set to empty strings so values from an earlier track
        // are not shown.
        if (info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = trackItem.description;
        this$0.updateTrackInfoTextdata();
        this$0.showingTrackInfo = true;
        this$0.preparePlaybackNotification();
        this$0.showDialog(2);
    }
}
