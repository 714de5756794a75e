/*
 * A Runnable that replaces the activity's dialog 3 with dialog 2 showing basic info for one
 * AudioItem. The activity and the item are fixed at construction. run ends the pending lookup,
 * overwrites the activity's shared track info fields, and sets showingTrackInfo before showDialog,
 * in that order.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219436BasicTrackInfoRunnable
    implements Runnable
{

    final Audio219436 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Shows the same dialog as the track-info callback, but keeps only the item's title and
        // description and leaves every other field empty.
        activity.removeDialog(3);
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

    Audio219436BasicTrackInfoRunnable(Audio219436 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }
}
