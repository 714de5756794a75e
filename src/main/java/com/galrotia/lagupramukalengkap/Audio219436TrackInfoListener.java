/*
 * A callback that turns the TrackInfo found for one AudioItem into the activity's track info
 * dialog, with the item and the activity fixed at construction. onTrackInfo ends the activity's
 * pending lookup and writes the title and description from the item, and artist, album and year
 * from the result, into the activity's shared fields. It then sets showingTrackInfo before showing
 * dialog 2.
 */
package com.galrotia.lagupramukalengkap;

final class Audio219436TrackInfoListener
    implements TrackInfoCallback
{

    final Audio219436 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Removes dialog 3 before filling the fields and showing dialog 2. Artist, album and year
        // become empty strings when trackinfo is null.
        activity.removeDialog(3);
        activity.endTrackInfoLookup();
        activity.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared, whether or not track info arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoTextdata();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    Audio219436TrackInfoListener(Audio219436 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }
}
