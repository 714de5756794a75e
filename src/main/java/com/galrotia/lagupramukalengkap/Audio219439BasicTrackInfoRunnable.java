/*
 * Runnable that fills the activity's track-info fields through Audio219439's static helpers, using
 * only the item's title and description, and then shows dialog 2.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219439BasicTrackInfoRunnable implements Runnable {
    final Audio219439 activity;
    final AudioItem item;

    Audio219439BasicTrackInfoRunnable(Audio219439 audio219439, AudioItem audioitem)
    {
        activity = audio219439;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This is the fallback without lookup data: the title and description come from the item,
        // and all other fields are blank.
        activity.removeDialog(3);
        // The activity is passed in explicitly because clearTrackInfoState is a static method of
        // Audio219439.
        Audio219439.clearTrackInfoState(activity);
        // Unlike the lookup path, the view is reset here before the fields are filled.
        Audio219439.resetTrackInfoView(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // All six fields are assigned before updateTrackInfoFields is called, so none keeps a
        // value from an earlier item.
        Audio219439.updateTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
